/*
 * Reads an incoming JSON-RPC call from text into a request holding its id, method, version and
 * params. parse returns null instead of throwing when the text cannot be read as a JSON object.
 */
package app.wallet

import org.json.JSONObject

data class JsonRpcRequest(
    val requestId: String,
    val method: String,
    val jsonRpcVersion: String,
    val params: String?

) {
    override fun toString(): String =
        "FVJsonRpc(id=$requestId, method=$method, jsonrpc=$jsonRpcVersion, params=$params)"

    companion object Parser {
        fun parse(jsonRpc: String): JsonRpcRequest? =
            try {
                val jsonObject = JSONObject(jsonRpc)
                val id = jsonObject.optString("id") ?: return null
                val method = jsonObject.optString("method") ?: return null
                val jsonrpc = jsonObject.optString("jsonrpc") ?: return null
                // Params stay as the raw text of the nested object, for the per-method parameter
                // classes to read. Params that are absent or not an object become null.
                val params = jsonObject.optJSONObject("params")?.toString()
                JsonRpcRequest(id, method, jsonrpc, params)
            } catch (e: Exception) {
                null
            }
    }

}
