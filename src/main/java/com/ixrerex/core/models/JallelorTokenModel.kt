package com.ixrerex.core.models

import com.ixrerex.core.model.StaticModel
import org.json.JSONObject

/** The liveness vendor's session token, as the backend hands it out. */
class JallelorTokenModel(val token: String = "", val expiresAt: Long = 0) : StaticModel {
    companion object {
        /** Throws JSONException on malformed JSON or a missing "token". */
        fun fromString(value: String): JallelorTokenModel {
            val json = JSONObject(value)
            return JallelorTokenModel(json.getString("token"), json.optLong("expiresAt"))
        }
    }
}
