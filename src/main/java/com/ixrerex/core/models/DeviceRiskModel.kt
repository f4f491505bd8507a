/*
 * Holds a device-risk token together with the SDK type that produced it, and converts between this
 * model and JSON. The companion's fromString reads both fields from a JSON text, while toJson
 * writes them back under the same two keys.
 */
package com.ixrerex.core.models

import com.ixrerex.core.model.StaticModel
import org.json.JSONObject

internal class DeviceRiskModel(
    var token: String = "",
    var sdkType: SdkType
) : StaticModel {
    internal enum class SdkType {
        NONE, SARDINE;

        companion object {
            fun fromJson(json: JSONObject): SdkType {
                // optString returns an empty string for a missing key, which matches no enum name,
                // so the result is NONE.
                return fromString(json.optString("sdkType"))
            }

            // Unknown names fall back to NONE
            fun fromString(string: String): SdkType {
                return values().find { it.name == string } ?: NONE
            }
        }
    }

    companion object{
        fun fromString(value: String): DeviceRiskModel {
            val jsonObject = JSONObject(value)
            // getString throws a JSONException when token or sdkType is absent, unlike the lenient
            // lookup in SdkType.fromJson.
            val token = jsonObject.getString("token")
            val sdkType = SdkType.fromString(jsonObject.getString("sdkType"))
            return DeviceRiskModel(
                token = token,
                sdkType = sdkType
            )
        }
    }

    fun toJson(): JSONObject {
        val deviceRisk = JSONObject()
        deviceRisk.put("token", token)
        deviceRisk.put("sdkType", sdkType)
        return deviceRisk
    }
}
