/*
 * Builds an OkHttp client builder that carries per-host certificate pins, and writes a lighting
 * reading into a JSON object.
 */
package com.jallelor.sdk.json

import android.content.Context
import com.jallelor.sdk.quality.LuxData
import com.jallelor.sdk.scanner.ClientOptions
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import org.json.JSONObject

internal object LuxDataWriter {
    /** Pins each configured host to its "sha256/..." certificate hashes. */
    fun enableCertificatePinning(context: Context, options: ClientOptions.NetworkOptions): OkHttpClient.Builder {
        val pinner = CertificatePinner.Builder().apply {
            // Each host gets all of its pins in a single add call.
            options.certificates.forEach { (host, pins) -> add(host, *pins.toTypedArray()) }
        }.build()
        // The builder is returned unbuilt, so more settings can be added before build().
        return OkHttpClient.Builder().certificatePinner(pinner)
    }

    fun putLuxData(json: JSONObject, luxData: LuxData) {
        // A missing lux or brightness value is written as JSON null, so the key stays present
        // instead of being removed, as put with a plain null would do.
        json.put("event", luxData.eventName)
            .put("timestamp", luxData.timestamp)
            .put("state", luxData.stateMachine)
            .put("lux", luxData.values.lux ?: JSONObject.NULL)
            .put("brightness", luxData.values.brightness ?: JSONObject.NULL)
    }
}
