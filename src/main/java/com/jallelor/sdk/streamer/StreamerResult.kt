package com.jallelor.sdk.streamer

import android.graphics.RectF
import com.jallelor.sdk.core.FrameType
import com.jallelor.sdk.encoding.ExtraOptions
import com.jallelor.sdk.scanner.SensorSample

/** One encoded frame ready to stream, with what goes with it on the wire. */
class StreamerResult(
    val data: ByteArray,
    val timestampMs: Long,
    val sensorSamples: List<SensorSample>,
    /** The face's bounds in the frame, when known. */
    val faceRect: RectF?,
    val signature: ByteArray?,
    val extraConfig: ExtraOptions,
    val captureMode: FrameType,
    /** Sends the frame in full (encrypted, with telemetry ahead of it). */
    val sendFull: Boolean
)
