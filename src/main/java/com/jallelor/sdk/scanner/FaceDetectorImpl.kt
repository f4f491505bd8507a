/*
 * Wraps a face detector chosen by a factory from the context and capture options, and reports its
 * throughput. Each detectFace call takes a mutex, records a frame in the meter, runs the wrapped
 * detector, then calls calculate and emits the meter's fpsMetricData before returning the result.
 * The detector's name is emitted once, from a coroutine launched at construction on the scope's
 * dispatcher.
 */
package com.jallelor.sdk.scanner

import android.content.Context
import android.graphics.Bitmap
import com.jallelor.sdk.detector.FaceDetectorContract
import com.jallelor.sdk.encoder.stats.Summary
import com.jallelor.sdk.face.FaceDetector
import com.jallelor.sdk.face.getFaceDetectorFactory
import com.jallelor.sdk.face.model.FaceFeature
import com.jallelor.sdk.native_.FacesPerSecondMeter
import com.jallelor.sdk.utils.BaseCoroutineScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class FaceDetectorImpl(
    context: Context,
    captureOptions: ClientOptions.CaptureOptions,
    faceDetectorType: FlowCollector<String>,
    private val faceDetectorFPS: FlowCollector<Summary>,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
) : BaseCoroutineScope(defaultDispatcher), FaceDetectorContract {

    private val facesPerSecondMeter = FacesPerSecondMeter()
    /**
     * Holding the lock across detection and the FPS emit keeps meter updates and emissions in
     * frame order across coroutines.
     */
    private val mutex = Mutex()

    private val faceDetector: FaceDetector =
        getFaceDetectorFactory(context, captureOptions)
            .getFaceDetector(context)

    init {
        // Publish which detector implementation was chosen
        launch {
            // The emit runs asynchronously, so it may happen after the constructor returns or
            // after the first detection.
            faceDetectorType.emit(faceDetector.name)
        }
    }

    // Frames are detected one at a time
    override suspend fun detectFace(bitmap: Bitmap): FaceFeature? = mutex.withLock {
        facesPerSecondMeter.recordFrame()
        val result = faceDetector.detectFace(bitmap)
        // Runs even when no face is found, so empty frames still count; if detection throws, the
        // frame is recorded but nothing is emitted.
        emitFpsMetrics()
        result
    }

    override fun setOmega(omega: Double) {
        faceDetector.setOmega(omega)
    }

    private suspend fun emitFpsMetrics() = with(facesPerSecondMeter) {
        calculate()
        faceDetectorFPS.emit(fpsMetricData)
    }
}
