/*
 * Serialises the token, platform, OS release, device model, host package name and app version into
 * one JSON string.
 */
package com.jallelor.sdk.headers

import android.content.Context
import android.os.Build
import com.jallelor.sdk.core.InternalOptions
import com.jallelor.sdk.encoder.stats.PlatformUtils
import org.json.JSONObject

/** The client-start headers: who the client is, on which device, for which token. */
internal object HeaderBuilder {
    fun buildHeaders(context: Context, token: String, internalOptions: InternalOptions): String? =
        JSONObject().apply {
            put("token", token)
            put("platform", "android")
            put("osVersion", Build.VERSION.RELEASE)
            put("device", Build.MODEL)
            put("app", context.packageName)
            put("appVersion", PlatformUtils.getVersionName(context))
            // Caller-supplied headers are written last, so a key such as "token" or "platform"
            // replaces the built-in value.
            internalOptions.headers.forEach { (key, value) -> put(key, value) }
        }.toString()
}
