/*
 * Builds a multi-line debug text from many flows: three combined lines for camera, rates and coder
 * names, plus face and lighting lines kept in fields, joined and written into report on each
 * emission.
 */
package com.jallelor.sdk.scanner

import android.content.Context
import android.util.Size
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.cameray.CameraConfig
import com.jallelor.sdk.encoder.stats.Summary
import com.jallelor.sdk.face.model.FaceFeature
import com.jallelor.sdk.utils.BaseCoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Writes the debug report: camera, encoder and detector facts, the four rates, the latest face and
 * lighting note, one line each, into [report] whenever one changes.
 */
internal class SessionStateMonitor(
    context: Context,
    cameraInfo: StateFlow<CameraInfo?>,
    cameraPreviewSize: StateFlow<Size?>,
    encoderType: StateFlow<String>,
    cameraSDK: StateFlow<CameraConfig?>,
    cameraFPS: StateFlow<Summary>,
    rendererFPS: StateFlow<Summary>,
    encoderAverageTime: StateFlow<Summary>,
    faceDetectorFPS: StateFlow<Summary>,
    rendererDisplay: StateFlow<Size?>,
    faceDetectorType: StateFlow<String>,
    lightingDebug: SharedFlow<String>,
    faceFeatures: SharedFlow<FaceFeature?>,
    private val report: MutableStateFlow<String?>
) : BaseCoroutineScope() {
    /**
     * Written by their own collectors and read only when the main combine emits, so a new face or
     * lighting note shows up only with the next camera, rate or coder change.
     */
    private var lighting = ""
    private var face = ""

    init {
        val camera = combine(cameraInfo, cameraPreviewSize, cameraSDK, rendererDisplay) { info, preview, sdk, display ->
            "camera: $sdk $info preview=$preview display=$display"
        }
        val rates = combine(cameraFPS, rendererFPS, encoderAverageTime, faceDetectorFPS) { c, r, e, f ->
            "fps: camera=${"%.1f".format(c.average)} renderer=${"%.1f".format(r.average)} " +
                "encode=${"%.3f".format(e.average)}s detector=${"%.1f".format(f.average)}"
        }
        val coders = combine(encoderType, faceDetectorType) { encoder, detector -> "encoder: $encoder detector: $detector" }
        launch { lightingDebug.collect { lighting = it } }
        // A null feature prints as "face: none".
        launch { faceFeatures.collect { face = "face: ${it?.faceBounds?.toShortString() ?: "none"}" } }
        launch {
            // Only face and lighting can be empty, before their first emission; filtering drops
            // them instead of leaving blank lines.
            combine(camera, rates, coders) { a, b, c -> listOf(a, b, c, face, lighting).filter { it.isNotEmpty() }.joinToString("\n") }
                .collect { report.value = it }
        }
    }
}
