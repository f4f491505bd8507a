/*
 * Requests a token from a fixed endpoint, parses the plain-text reply into a JallelorTokenModel
 * and caches it in the shared data manager.
 */
package com.ixrerex.core.api.calls

import com.ixrerex.commons.log.Log
import com.ixrerex.commons.obfuscate.StringDeobfuscator
import com.ixrerex.core.models.ApiCallDataModel
import com.ixrerex.core.models.JallelorTokenModel
import com.ixrerex.core.network.ApiCall

import ixrerex.core.ApiCallSettings
import ixrerex.core.ServerEndpoint

class JallelorTokenCall(apiCallSettings: ApiCallSettings, apiCallDataModel: ApiCallDataModel<*>): ApiCall<JallelorTokenModel>(apiCallSettings, apiCallDataModel) {

    override fun parseResponse(plainTextAnswer: String): JallelorTokenModel? {
        // An empty reply yields null without parsing or touching the cache.
        if (plainTextAnswer.length == 0) return null
        return try {
            JallelorTokenModel.fromString(plainTextAnswer).also {
                // The model is stored under its class only after a successful parse.
                apiCallSettings.dataManager.put(JallelorTokenModel::class.java, it)
            }
        } catch (e: Exception) {
            // Any parse failure is logged and mapped to null, leaving the cache as it was.
            Log.w(TAG, "Exception", e)
            null
        }
    }

    override fun getRequest(): String {
        return ""
    }

    override fun getUri(): String {
        return ServerEndpoint.getBaseUrl() + StringDeobfuscator.deobfuscate(byteArrayOf(), -2944676074839603816L)
    }
}
