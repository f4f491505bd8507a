/*
 * Each kind of packet the client sends is one subclass here, so a writer can cover them all in an
 * exhaustive when; the subclasses only hold values.
 */
package com.jallelor.sdk.protocol

import android.graphics.RectF
import com.jallelor.sdk.cameray.CameraOptions
import com.jallelor.sdk.core.FrameType
import com.jallelor.sdk.encoding.ExtraOptions
import com.jallelor.sdk.quality.LuxData
import com.jallelor.sdk.result.AssuranceSource
import com.jallelor.sdk.scanner.SensorSample
import com.jallelor.sdk.telemetry.FpsTelemetry
import org.json.JSONObject

/** A packet the client sends; FrameCodec writes it to the wire. */
internal sealed class EncodeRequest {
    class Text(val text: String) : EncodeRequest()

    class ClientStart(val assurance: AssuranceSource, val headers: JSONObject) : EncodeRequest()

    /**
     * sensorSamples, faceRect, frameIndex and signature may be null; as a plain class, VideoFrame
     * compares by identity, not by the contents of data.
     */
    class VideoFrame(
        val token: String,
        val retryLimit: Int,
        val lensFacing: CameraOptions,
        val rotation: Int,
        val extraOptions: ExtraOptions,
        val frameNumber: Int,
        val sendFull: Boolean,
        val sensorSamples: List<SensorSample>?,
        val frameType: FrameType,
        val faceRect: RectF?,
        val frameIndex: Long?,
        val signature: String?,
        val data: ByteArray
    ) : EncodeRequest()

    class Telemetry(val telemetry: FpsTelemetry.TelemetryPayload) : EncodeRequest()

    class Lux(val luxData: LuxData) : EncodeRequest()

    /**
     * Carries a time and the id of the request it answers.
     */
    class Ack(val timestamp: Long, val requestId: Int) : EncodeRequest()
}
