/*
 * Defines two backend calls for digital identity. One posts a sub-type, locale and dark-mode flag
 * and parses the web content to show; the other posts an empty JSON object and returns the outcome
 * as raw JSON. Both append their path directly to the base URL.
 */
package com.ixrerex.core.api.calls

import com.ixrerex.core.models.ApiCallDataModel
import com.ixrerex.core.network.ApiCall
import ixrerex.core.ApiCallSettings
import ixrerex.core.ServerEndpoint
import org.json.JSONObject

/** Asks the backend for the digital-identity web content of a sub-type, in a locale and colour mode. */
class DigitalIdentityWebViewCall(apiCallSettings: ApiCallSettings, apiCallDataModel: ApiCallDataModel<*>) :
    ApiCall<DigitalIdentityWebContentResult>(apiCallSettings, apiCallDataModel) {

    override fun getUri() = ServerEndpoint.getBaseUrl() + "digital-identity/web-content"

    /**
     * A key missing from the data model yields null, and JSONObject.put with null removes the key,
     * so the request omits that field.
     */
    override fun getRequest(): String = JSONObject()
        .put("subType", apiCallDataModel.data["DATA_DI_SUBTYPE"])
        .put("locale", apiCallDataModel.data["DATA_LOCALE"])
        .put("darkMode", apiCallDataModel.data["DATA_DARK_MODE"])
        .toString()

    override fun parseResponse(plainTextAnswer: String): DigitalIdentityWebContentResult {
        val json = JSONObject(plainTextAnswer)
        // getString throws a JSONException if either field is absent, rather than giving empty
        // content.
        return DigitalIdentityWebContentResult(json.getString("requestUrl"), json.getString("html"))
    }
}

/** Asks the backend for the outcome of the session's third-party verification. */
class DigitalIdentityOutcomeCall(apiCallSettings: ApiCallSettings, apiCallDataModel: ApiCallDataModel<*>) :
    ApiCall<JSONObject>(apiCallSettings, apiCallDataModel) {

    override fun getUri() = ServerEndpoint.getBaseUrl() + "digital-identity/outcome"

    /**
     * The request carries no fields.
     */
    override fun getRequest() = "{}"

    /**
     * The answer is returned whole; callers read the fields they need.
     */
    override fun parseResponse(plainTextAnswer: String) = JSONObject(plainTextAnswer)
}
