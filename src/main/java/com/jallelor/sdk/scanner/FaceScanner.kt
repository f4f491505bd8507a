/*
 * Base for frame-by-frame face scanning. Construction applies the claim's omega to the detector
 * and starts collecting display orientation, storing the camera-relative angle and announcing the
 * frame size to the streamer. Each frame passes through process, then processFrame, then
 * processFrameForCanny, which rotates the bitmap, runs the detector, publishes the result on
 * faceFeatureFlow and hands everything to the subclass's processCannyFace. Library exceptions and
 * uncaught coroutine failures both end up as error events on scannerEvents.
 */
package com.jallelor.sdk.scanner

import android.content.Context
import android.graphics.Bitmap
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.camera.CameraFrame as Frame
import com.jallelor.sdk.claim.Claim
import com.jallelor.sdk.detector.FaceDetectorContract
import com.jallelor.sdk.session.Scanner as ScannerContract
import com.jallelor.sdk.events.ScannerEvent
import com.jallelor.sdk.streamer.StreamerAction
import com.jallelor.sdk.core.exception.JalleLorException
import com.jallelor.sdk.core.exception.UnexpectedErrorException
import com.jallelor.sdk.face.model.FaceFeature
import com.jallelor.sdk.helper.BitmapUtils
import com.jallelor.sdk.utils.OrientationUtils
import com.jallelor.sdk.encoder.stats.simpleNameOf
import com.jallelor.sdk.result.ResultHolder
import com.jallelor.sdk.utils.BaseCoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

internal abstract class FaceScanner(
    private val context: Context,
    private val cameraInfo: CameraInfo,
    private val claimResponse: Claim,
    private val faceDetector: FaceDetectorContract,
    private val displayOrientation: StateFlow<Orientation?>,
    private val scannerEvents: MutableSharedFlow<ScannerEvent>,
    private val streamerActions: MutableSharedFlow<StreamerAction>,
    private val faceFeatureFlow: MutableSharedFlow<FaceFeature?>,
    private val selfieBitmap: MutableStateFlow<Bitmap?>,
    defaultDispatcher: CoroutineDispatcher
): BaseCoroutineScope(defaultDispatcher), ScannerContract {

    /**
     * Holds the last detection result and is written inside the coroutine that publishes it, so it
     * can trail the frame currently being processed.
     */
    private var faceFeature: FaceFeature? = null
    protected val resultHolder = ResultHolder()
    /** Supplementary frames are captured once started, when the claim enables them. */
    protected val captureController = CaptureController()

    /**
     * Stays null until the first non-null display orientation arrives, and frames are ignored
     * until then.
     */
    private var orientation: Orientation? = null

    /**
     * Counts calls to emitSelfieFrameIfRequired, not every processed frame.
     */
    private var frameCount = 0


    init {
        // When the claim has no omega, the detector keeps its own setting.
        claimResponse.getOmega()?.let { faceDetector.setOmega(it.toDouble()) }
        launch {
            displayOrientation.filterNotNull().collect {
                val orientation = OrientationUtils.getAngleOfCameraRelativeToDisplay(cameraInfo.orientation, it)
                this@FaceScanner.orientation = orientation
                // A FrameSize action is emitted for every non-null display orientation, carrying
                // the lens facing and the rotated angle.
                streamerActions.emit(StreamerAction.FrameSize(cameraInfo.cameraLensFacing, orientation.angleDegrees))
            }
        }

    }

    override suspend fun process(frame: Frame) = processFrame(frame)

    open suspend fun processFrame(frame: Frame) = processFrameForCanny(frame)

    protected open suspend fun processFrameForCanny(frame: Frame) {
        // Frames that arrive before an orientation is known are dropped silently.
        val orientation = orientation ?: return

        // If rotation yields no bitmap, an error event is emitted and the subclass is not called
        // for this frame.
        val bitmap = frame.bitmap.let {
            BitmapUtils.rotate(it, orientation)
        } ?: kotlin.run {
            emitError(UnexpectedErrorException(context, "Bitmap can not be null"))
            return
        }

        val detectedFace = faceDetector.detectFace(bitmap)

        // Publishing runs in its own coroutine, so processCannyFace below does not wait for
        // collectors of faceFeatureFlow.
        launch {
            if(detectedFace == null && faceFeature != null) simpleNameOf(this)
            else if (detectedFace != null) {
                simpleNameOf(this)
                "Found: $detectedFace"
            }
            faceFeature = detectedFace
            faceFeatureFlow.emit(detectedFace)
        }

        // JalleLorException from the subclass is reported as an error event instead of escaping;
        // other throwables propagate to the caller.
        try {
            processCannyFace(frame, bitmap, detectedFace)
        } catch (e: JalleLorException) {
            e.printStackTrace()
            emitError(e)
        }
    }

    /**
     * The selfie is taken only on the call where the counter equals firstFrameLimit: with a limit
     * of 3 it is the third call, and because the counter only grows it never fires again.
     */
    protected suspend fun emitSelfieFrameIfRequired(frame: Frame, firstFrameLimit: Int) {
        frameCount++
        if(frameCount == firstFrameLimit) {
            // When selfies are disabled, the counter still advances but nothing is emitted.
            if(!claimResponse.isSelfieEnabled()) return
            launch {
                // With no orientation at that moment, the chance to emit is lost for good.
                orientation?.let { orientation ->
                    BitmapUtils.rotate(frame.bitmap, orientation).also {
                        selfieBitmap.emit(it)
                    }
                }
            }
        }
    }

    abstract suspend fun processCannyFace(frame: Frame, bitmap: Bitmap, detectedFace: FaceFeature?)

    /**
     * tryEmit does not suspend inside the handler, so if the flow's buffer cannot take the event
     * it is dropped.
     */
    override fun handleCoroutineException(coroutineContext: CoroutineContext, throwable: Throwable) {
        scannerEvents.tryEmit(ScannerEvent.Error(UnexpectedErrorException(context, throwable)))
        super.handleCoroutineException(coroutineContext, throwable)
    }

    /**
     * Unlike the handler above, this suspends until the event is accepted.
     */
    protected suspend fun emitError(e: JalleLorException) {
        scannerEvents.emit(ScannerEvent.Error(e))
    }

}
