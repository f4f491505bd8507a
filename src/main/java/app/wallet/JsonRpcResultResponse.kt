/*
 * Serializes a JSON-RPC success reply with the id, the version and the given map nested as the
 * "result" object.
 */
package app.wallet

import org.json.JSONObject

data class JsonRpcResultResponse(
    private val requestId: String,
    private val jsonRpcVersion: String,
    private val result: Map<*, *>
) {
    fun toJson(): String {
        val jsonObject = JSONObject()
        jsonObject.put("id", requestId)
        jsonObject.put("jsonrpc", jsonRpcVersion)
        // The map is written as a nested JSON object, not as a quoted string.
        jsonObject.put("result", JSONObject(result))
        return jsonObject.toString()
    }

    override fun toString(): String =
        "FVJsonRpcResult(id=$requestId, jsonrpc=$jsonRpcVersion, result=$result)"
}
