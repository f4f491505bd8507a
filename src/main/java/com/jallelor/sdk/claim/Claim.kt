package com.jallelor.sdk.claim

import com.jallelor.sdk.encoding.ExtraOptions
import com.jallelor.sdk.quality.QualityExpressions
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

    // capture screen and scanners (livenessui)
    /** GPA: the frame quality expressions of the lighting check. */
    val cameraType: QualityExpressions? = json.optJSONObject("quality")?.let {
        QualityExpressions(it.getString("tc"), it.getString("tf"), it.getString("tb"), it.getString("sd"),
            it.getString("ev"), it.getString("su"), it.getString("sl"), it.getString("cl"))
    }
    /** GPA: the flash colour codes, one flash each. */
    val encoderInfo: String = json.optString("flashSequence")
    /** GPA: frames are captured before the flashes too. */
    val supplementaryEnabled: Boolean = json.optBoolean("supplementaryEnabled")
    /** The screen shows the SDK's logo. */
    val isVisible: Boolean = json.optBoolean("logoVisible", true)

    /** The face detector's omega, when the server sets one. */
    fun getOmega(): Double? = json.optDouble("omega").takeUnless { it.isNaN() }

    /** LA: how the liveness path is captured. */
    val sessionConfig: SessionConfig? = json.optJSONObject("sessionConfig")?.let { SessionConfig(it, frameCount) }

    /** A frame is captured every [frameIntervalSeconds], [frameCount] in all; sensors are sampled at [sampleRate] Hz. */
    class SessionConfig(json: JSONObject, val frameCount: Int) {
        val frameIntervalSeconds: Double = json.optDouble("frameIntervalSeconds", 0.2)
        val sampleRate: Int = json.optInt("sampleRate", 50)
    }

    /** A selfie is taken from the scan's frames. */
    fun isSelfieEnabled(): Boolean = json.optBoolean("selfieEnabled")

    class MediaConfig(json: JSONObject) {
        val format: String = json.optString("format", "h264")
        val extraOptions: ExtraOptions? = json.optJSONObject("extraOptions")?.let { ExtraOptions(it) }
    }
}
