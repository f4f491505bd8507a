/*
 * Serializes a JSON-RPC error reply. toJson puts the id and version at the top level, nests the
 * code and message in an "error" object, and returns the text form.
 */
package app.wallet

import org.json.JSONObject

data class JsonRpcErrorResponse(
    private val requestId: String,
    private val jsonRpcVersion: String,
    private val errorCode: String,
    private val errorMessage: String
) {
    /**
     * Builds a new JSONObject on each call, so repeated calls give equal strings for the same
     * fields.
     */
    fun toJson(): String {
        val jsonObject = JSONObject()
        jsonObject.put("id", requestId)
        jsonObject.put("jsonrpc", jsonRpcVersion)
        val errorObject = JSONObject()
        errorObject.put("code", errorCode)
        errorObject.put("message", errorMessage)
        jsonObject.put("error", errorObject)
        return jsonObject.toString()
    }

    override fun toString(): String =
        "FVJsonRpcError(id=$requestId, jsonrpc=$jsonRpcVersion, errorCode=$errorCode, errorMessage=$errorMessage)"

}
