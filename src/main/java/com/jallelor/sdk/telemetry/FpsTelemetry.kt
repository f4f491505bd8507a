/*
 * Samples four StateFlow<Summary> sources and nests them as JSON under telemetry. buildTelemetry
 * reads each flow's current value once and FpsSnapshot holds those four values. TelemetryPayload
 * wraps the snapshot, so toJson yields an object with a single telemetry key.
 */
package com.jallelor.sdk.telemetry

import kotlinx.coroutines.flow.StateFlow
import com.jallelor.sdk.encoder.stats.Summary
import org.json.JSONObject

class FpsTelemetry(
    private val cameraFPS: StateFlow<Summary>,
    private val rendererFPS: StateFlow<Summary>,
    private val encoderAverageTime: StateFlow<Summary>,
    private val faceDetectorFPS: StateFlow<Summary>
){
    interface JsonSerializable {
        fun toJson(): JSONObject
        /**
         * Builds a fresh JSONObject on every call before serialising it.
         */
        fun toJsonString() = toJson().toString()
    }

    fun buildTelemetry(): TelemetryPayload = TelemetryPayload(
        FpsSnapshot(
            cameraFPS.value,
            rendererFPS.value,
            encoderAverageTime.value,
            faceDetectorFPS.value
        )
    )

    class FpsSnapshot(
        private val camera: Summary,
        private val renderer: Summary,
        private val encoder: Summary,
        private val faceDetector: Summary,
    ): JsonSerializable {
        override fun toJson(): JSONObject = JSONObject().apply {
            // The short keys map ffs to the face detector, cfs to the camera, tte to encoder
            // average time and rfs to the renderer.
            put("ffs", faceDetector.toJson())
            put("cfs", camera.toJson())
            put("tte", encoder.toJson())
            put("rfs", renderer.toJson())
        }
    }

    class TelemetryPayload(private val fpsTelemetry: FpsSnapshot) : JsonSerializable {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("telemetry", fpsTelemetry.toJson())
        }
    }
}
