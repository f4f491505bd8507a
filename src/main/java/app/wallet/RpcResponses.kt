/*
 * Builds JSON-RPC 2.0 reply strings: error replies, replies that wrap one message string, and
 * replies that carry a whole result map.
 */
package app.wallet

object RpcResponses {
    /**
     * The extra text is appended in parentheses. For example, InvalidParams with "Tag" gives its
     * message plus " (Tag)", and the default empty extra gives "()".
     */
    fun errorResponse(id: String, errorType: ErrorCode, extraMessage: String = ""): String {
        return JsonRpcErrorResponse(
            id,
            "2.0",
            errorType.code.toString(),
            "${errorType.message} ($extraMessage)"
        ).toJson()
    }

    fun messageResponse(id: String, result: String) =
        JsonRpcResultResponse(id, "2.0", mapOf("message" to result)).toJson()

    fun resultMapResponse(id: String, result: Map<*, *>) =
        JsonRpcResultResponse(id, "2.0", result).toJson()
}
