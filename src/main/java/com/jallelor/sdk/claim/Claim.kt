package com.jallelor.sdk.claim

import com.jallelor.sdk.encoding.ExtraOptions
import org.json.JSONObject

/** The server's answer to client start: what to capture and how to stream it. */
class Claim(val json: JSONObject) {
    val sessionId: String = json.getString("sessionId")
    val assuranceType: AssuranceType = AssuranceType.valueOf(json.getString("assuranceType"))
    /** The assurance text shown in the processing header. */
    val assurance: String = json.optString("assurance")
    /** Frames the server expects. */
    val frameCount: Int = json.optInt("frameCount")
    val mediaConfig: MediaConfig? = json.optJSONObject("mediaConfig")?.let { MediaConfig(it) }

    class MediaConfig(json: JSONObject) {
        val format: String = json.optString("format", "h264")
        val extraOptions: ExtraOptions? = json.optJSONObject("extraOptions")?.let { ExtraOptions(it) }
    }
}
