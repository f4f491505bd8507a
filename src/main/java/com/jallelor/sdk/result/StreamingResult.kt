package com.jallelor.sdk.result

import org.json.JSONObject

/** The server's decision: [status] "success" or "failure", [payload] its JSON details. */
class StreamingResult(val payload: String, val status: String, val token: String) {
    val isSuccess: Boolean get() = status == "success"
    val feedbackCode: String get() = JSONObject(payload).optString("feedbackCode")
    val message: String get() = JSONObject(payload).optString("message")
}
