/*
 * Runs a liveness face scan by feeding camera frames through a FrameProcessor and fanning its
 * results out to shared flows for the view, the encoder, the camera and progress listeners. The
 * init block starts the sensor sampler, then builds a new processor each time the camera preview
 * size or relative orientation changes, using the last renderer size reported on rendererDisplay.
 * processFrame gates each incoming frame and forwards it to the encoder, while processCannyFace
 * runs the processor on a bitmap and maps its face path into view state. The processor reports
 * back through legacyListener, whose callbacks each launch a coroutine to emit. doStop stops the
 * sampler, releases the processor and stops the detector.
 */
package com.jallelor.sdk.scanner

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.util.Size
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.camera.CameraFrame as Frame
import com.jallelor.sdk.claim.Claim
import com.jallelor.sdk.core.FrameProcessor
import com.jallelor.sdk.core.exception.InvalidOptionsException
import com.jallelor.sdk.core.exception.UnexpectedErrorException
import com.jallelor.sdk.display.OrientationProvider
import com.jallelor.sdk.face.model.FaceFeature
import com.jallelor.sdk.guidance.FacePath
import com.jallelor.sdk.logging.logProcessingFrame
import com.jallelor.sdk.capture.client.ClientEvent as CameraEvent
import com.jallelor.sdk.capture.client.FaceRect
import com.jallelor.sdk.pipeline.CropRequest
import com.jallelor.sdk.encoder.EncoderEvent
import com.jallelor.sdk.detector.FaceDetectorContract
import com.jallelor.sdk.face.FaceEvent as FrameResult
import com.jallelor.sdk.pipeline.ScanProgress
import com.jallelor.sdk.events.ScannerEvent
import com.jallelor.sdk.streamer.StreamerAction
import com.jallelor.sdk.hardware.SensorSampler
import com.jallelor.sdk.pipeline.fromPath
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

internal class LAScannerImpl(
    private val context: Context,
    cameraInfo: CameraInfo,
    claimResponse: Claim,
    private val faceDetector: FaceDetectorContract,
    private val cropRectLA: MutableStateFlow<CropRequest?>,
    private val cameraEvents: MutableSharedFlow<CameraEvent>,
    private val cameraPreviewSize: StateFlow<Size?>,
    private val laViewState: MutableStateFlow<FrameResult?>,
    private val laViewActions: MutableSharedFlow<ScannerEvent>,
    private val laProcessProgress: MutableSharedFlow<ScanProgress>,
    private val rendererDisplay: StateFlow<Size?>,
    displayOrientation: StateFlow<Orientation?>,
    relativeOrientation: StateFlow<Orientation?>,
    scannerEvents: MutableSharedFlow<ScannerEvent>,
    encoderActions: MutableSharedFlow<EncoderEvent>,
    streamerActions: MutableSharedFlow<StreamerAction>,
    frameCount: MutableStateFlow<Int?>,
    selfieBitmap: MutableStateFlow<Bitmap?>,
    faceFeatureFlow: MutableSharedFlow<FaceFeature?>,
    private val sensorSampler: SensorSampler,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : FaceScanner(
    context,
    cameraInfo,
    claimResponse,
    faceDetector,
    displayOrientation,
    scannerEvents,
    streamerActions,
    faceFeatureFlow,
    selfieBitmap,
    defaultDispatcher
) {

    override val scannerType = 3

    /**
     * Stays null until both a preview size and a relative orientation have arrived, so frame calls
     * before then forward nothing to the encoder and yield NO_FACE_PATH.
     */
    private var processor: FrameProcessor? = null
    private val orientationProvider = OrientationProvider(context)

    private val frameCount: MutableStateFlow<Int?> = frameCount
    private val encoderActions: MutableSharedFlow<EncoderEvent> = encoderActions
    /**
     * Last size reported by rendererDisplay; it is read each time a processor is built and pushed
     * into the current one on every change.
     */
    private var previewSize: Size? = null

    /**
     * Each callback launches its own coroutine so the processor is never blocked by a suspending
     * emit; emissions from separate callbacks may therefore interleave in any order.
     */
    private val legacyListener: FrameProcessor.Listener = object : FrameProcessor.Listener {
        override fun onFrameRequested(
            frame: Frame,
            isGuiding: Boolean,
            faceProportionalRectF: RectF,
        ) {
            launch {
                resultHolder.markFrameReceived()
                // Inside run, this.frameCount is the processor's own count, not the scanner's
                // flow, and nothing is emitted if no processor exists yet.
                processor?.run {
                    // isProcessed = false marks frames requested by the processor, as opposed to
                    // the camera frames that processFrame sends with true.
                    encoderActions.emit(EncoderEvent.Frame(frame, isProcessed = false, this.frameCount))
                    cameraEvents.emit(FaceRect(faceProportionalRectF))
                    laViewActions.emit(ScannerEvent.Active(isGuiding))
                    emitSelfieFrameIfRequired(frame, this.frameCount)
                }
            }
        }

        override fun cropRequested(
            cropRect: Rect,
            cropRectFNormalised: RectF,
        ) {
            launch {
                // The crop is published before guidance is switched off, and Ready follows only
                // when the overlay is enabled.
                cropRectLA.emit(
                    CropRequest(
                        cropRect,
                        cropRectFNormalised
                    )
                )
                laViewActions.emit(ScannerEvent.Active(false))
                if (orientationProvider.isOverlayEnabled) laViewActions.emit(ScannerEvent.Ready)
            }
        }

        override fun drawOverlay(
            fixedPath: Rect?,
            activePath: Rect?,
            handle: Rect?,
            clipArea: Rect?
        ) {
            launch {
                // The overlay flag is read when the coroutine runs, so a draw request becomes
                // NoOverlay if the overlay has been turned off by then.
                laViewActions.emit(
                    if (orientationProvider.isOverlayEnabled) ScannerEvent.Overlay(
                        fixedPath,
                        activePath,
                        handle,
                        clipArea
                    )
                    else ScannerEvent.NoOverlay
                )
            }
        }

        override fun onError(exception: Exception) {
            launch {
                // Any processor exception reaches callers only as an UnexpectedErrorException.
                emitError(UnexpectedErrorException(context, exception))
            }
        }

        override fun onProgressUpdate(
            currentProgress: Double,
            finalProgress: Double
        ) {
            launch {
                laProcessProgress.emit(ScanProgress(currentProgress, finalProgress))
            }
        }
    }

    init {
        // The interval is converted from seconds to milliseconds and truncated, for example 0.5 s
        // gives 500 and 0.0015 s gives 1; a missing sessionConfig throws here and construction
        // fails.
        sensorSampler.start(
            (claimResponse.sessionConfig!!.frameIntervalSeconds * 1000).toLong(),
            claimResponse.sessionConfig!!.sampleRate
        )
        resultHolder.setSessionId(claimResponse.sessionId)
        launch {
            // combine waits for one non-null value from each flow and then fires on every later
            // change of either one, so a rotation or a new preview size replaces the processor.
            cameraPreviewSize.filterNotNull()
                .combine(relativeOrientation.filterNotNull()) { previewSize, orientation -> previewSize to orientation }
                .collect { (previewSize, orientation) ->
                    val rendererPreviewSize =
                        this@LAScannerImpl.previewSize ?: context.resources.displayMetrics.run {
                            // Until the renderer reports its size, fall back to the screen size.
                            Size(
                                widthPixels,
                                heightPixels,
                            )
                        }

                    val frameProcessor = FrameProcessor(
                        context,
                        cameraInfo,
                        previewSize,
                        rendererPreviewSize,
                        sessionConfig = claimResponse.sessionConfig!!,
                        listener = legacyListener,
                        orientation = orientation,
                    )
                    processor = frameProcessor
                    // Announces the new processor's frame count so subscribers follow the current
                    // processor.
                    frameCount.emit(frameProcessor.frameCount)
                }
        }
        launch {
            rendererDisplay.filterNotNull().collect {
                previewSize = it
                // Keeps the running processor in step with the renderer; any processor built later
                // picks the size up from the field.
                processor?.updatePreviewSize(this@LAScannerImpl.previewSize)
            }
        }
        launch {
            displayOrientation
                .filter {
                    // Null orientations are ignored; every non-portrait value raises a fresh
                    // error.
                    it != null && !it.isPortrait
                }
                .collect {
                    emitError(
                        InvalidOptionsException(
                            context,
                            "Liveness Assurance is currently only supported in portrait orientation (currently: $it)"
                        )
                    )
                }
        }
    }

    /**
     * Frames are handed to the Canny path before the resultHolder gate, so detection keeps running
     * even when a frame is not sent to the encoder.
     */
    public override suspend fun processFrame(faceFrame: Frame) {
        if (!job.isActive) return
        processFrameForCanny(faceFrame)
        if (!resultHolder.canProcess()) return
        logProcessingFrame(this)
        laViewActions.emit(ScannerEvent.Processing)
        processor?.apply {
            // As in legacyListener, frameCount here resolves to the processor's count, and the
            // encoder gets the frame only if a processor exists.
            encoderActions.emit(EncoderEvent.Frame(faceFrame, isProcessed = true, frameCount))
        }
    }

    public override suspend fun processCannyFace(
        faceFrame: Frame,
        bitmap: Bitmap,
        detectedFace: FaceFeature?,
    ) {
        // Reading the field once keeps this call on a single processor even if the init collector
        // swaps it in the meantime.
        val processor = processor
        val facePath = processor?.process(
            faceFrame,
            bitmap,
            detectedFace,
            Rect(0, 0, bitmap.width, bitmap.height)
        ) ?: FacePath.NO_FACE_PATH
        val result = fromPath(facePath)
        laViewState.emit(result)
        // Finished is sent only for END_FACE_PATH; every result is still published to laViewState
        // first.
        if (result == FrameResult.END_FACE_PATH) {
            laViewActions.emit(ScannerEvent.Finished)
        }
    }

    override fun doStop() {
        // The sampler stops first, then the processor is released, then the detector stops.
        sensorSampler.stop()
        processor?.release()
        faceDetector.stop()
    }
}
