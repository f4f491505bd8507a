package com.ixrerex.core.models

import com.ixrerex.core.model.StaticModel
import org.json.JSONObject

class DataDogModel: StaticModel {
    var timestamp: Long = 0L
    var clientId: String = ""
    var appId: String = ""
    var sampleRate: Float = 100.0F
    val attributes: MutableMap<String, String> = mutableMapOf()

    fun fillFromJson(json: JSONObject) {
        appId = json.optString("appId")
        clientId = json.optString("clientId")
        // A missing key gives 100. Timestamp and attributes are never set from JSON.
        sampleRate = json.optDouble("sampleRate", 100.0).toFloat()
    }
}
