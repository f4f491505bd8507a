/*
 * Drives one face capture per attempt. start and retry ask the backend manager for a token, and
 * the answer comes back through onResult or onError. startSession opens the liveness session, and
 * a main-thread coroutine feeds each of its states to onState, which reports progress and calls
 * end on a final state. end writes the last frame through the per-session writer, fills the model
 * and reports CAN_FINISH or RETRY. The session field marks the end: end and endSession clear it,
 * and onState stops the collection once it is null. retry, cancel and finish each go through
 * endSession, which cancels the coroutine and releases the frames.
 */
package com.ixrerex.core.face.scanpart

import android.graphics.Bitmap
import android.graphics.Rect
import android.view.LayoutInflater
import androidx.constraintlayout.motion.widget.MotionLayout
import com.ixrerex.analytics.Analytics
import com.ixrerex.analytics.MobileEvents
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.ImageData
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.commons.camera.Size
import com.ixrerex.core.Controller
import com.ixrerex.core.MobileContext
import com.ixrerex.core.R
import com.ixrerex.core.api.calls.JallelorTokenCall
import com.ixrerex.core.extraction.ExtractionUpdateInterface
import com.ixrerex.core.extraction.ExtractionUpdateState
import com.ixrerex.core.face.FaceHelpAnimation
import com.ixrerex.core.face.FaceScanPartModel
import com.ixrerex.core.models.ApiCallDataModel
import com.ixrerex.core.models.JallelorTokenModel
import com.ixrerex.core.network.ApiBinding
import com.ixrerex.core.network.ApiCall
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.jvision.jvcorejava.swig.ImageSource
import com.ixrerex.sdk.credentials.IxrerexCredential
import com.ixrerex.sdk.enums.IxrerexScanMode
import com.ixrerex.sdk.enums.IxrerexScanStep
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import com.ixrerex.sdk.retry.IxrerexRetryReason
import com.ixrerex.sdk.views.IxrerexAnimationView
import com.jallelor.sdk.JalleLor
import com.jallelor.sdk.JalleLorState
import ixrerex.core.VerificationType
import ixrerex.liveness.ExtractionStateTracker
import ixrerex.liveness.FrameImageWriter
import ixrerex.liveness.LivenessFrame
import ixrerex.liveness.LivenessImage
import ixrerex.liveness.SubjectDistance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The face capture. It fetches the liveness vendor's token from the backend, runs the vendor's session with
 * it on the streaming server (the setting "ixrerex.liveness.url"), writes the session's frame encrypted with
 * the session key, and ends in CAN_FINISH when the session succeeds, or in RETRY when it fails, errs or is
 * cancelled. Its help animation shows the user how the selfie is taken.
 */
class FaceScanPart(
    controller: Controller,
    credential: IxrerexCredential,
    scanPartModel: FaceScanPartModel,
    scanPartInterface: IxrerexScanPartInterface,
) : ScanPart<FaceScanPartModel>(controller, credential, scanPartModel, scanPartInterface), ApiBinding {

    override val hasFallback = false
    override val isCancelable = true
    override val scanMode = IxrerexScanMode.FACE

    /**
     * Times the guidance states: startSession and the connecting states put it in its no-face
     * state, processing feeds it hold-still updates, and end turns it into the model's stats.
     */
    private val tracker = ExtractionStateTracker()
    /**
     * Wrappers of the frames handed to the writer; end and endSession release and clear them so no
     * frame outlives its session.
     */
    private val frames = mutableListOf<LivenessImage>()
    /**
     * Made anew for each session in startSession; until then capture keeps no frame, and retry
     * uses it to delete the earlier attempt's files.
     */
    private var writer: FrameImageWriter<ImageData>? = null
    /**
     * Non-null only while a session runs; end and endSession clear it, and onState's result
     * depends on it.
     */
    private var session: JalleLor.Session? = null
    /**
     * One main-thread scope per session; the SupervisorJob keeps a failing child from cancelling
     * the scope, and endSession cancels it.
     */
    private var scope: CoroutineScope? = null
    private var helpAnimation: FaceHelpAnimation? = null

    override fun start() {
        super.start()
        requestToken()
    }

    /** Drops the earlier attempt's files and starts over with a new token. */
    override fun retry(reason: IxrerexRetryReason) {
        // The old session's coroutine and writer are stopped before its files are deleted, so no
        // late frame is added after the cleanup.
        endSession()
        scanPartModel.images.forEach { writer?.delete(it) }
        scanPartModel.images.clear()
        // Clearing the result makes isComplete false until the new session ends.
        scanPartModel.result = null
        super.retry(reason)
        requestToken()
    }

    override fun cancel() {
        // Cancels the session while the reference still exists, since endSession clears it right
        // after.
        session?.cancel()
        endSession()
        helpAnimation?.destroy()
        super.cancel()
    }

    override fun finish() {
        endSession()
        helpAnimation?.destroy()
        super.finish()
    }

    private fun requestToken() {
        // The token arrives later on the main thread, in onResult or onError, because
        // getBindingClasses names the token call.
        sendScanStep(IxrerexScanStep.PREPARE)
        controller.backendManager.jallelorToken()
    }

    override fun getBindingClasses(): Array<Class<out ApiCall<*>>> = arrayOf(JallelorTokenCall::class.java)

    override fun onResult(apiCallDataModel: ApiCallDataModel<*>, result: Any?) {
        // A missing or foreign result becomes null here; requireNotNull then throws, and the catch
        // below sends it, like any exception of startSession, to onError, so every failure ends in
        // RETRY with RETRY_ERROR.
        val token = result as? JallelorTokenModel
        try {
            startSession(requireNotNull(token) { "The backend sent no liveness token" }.token)
        } catch (e: Exception) {
            onError(apiCallDataModel, e)
        }
    }

    override fun onError(apiCallDataModel: ApiCallDataModel<*>, throwable: Throwable) {
        controller.onError(throwable, apiCallDataModel.call)
        sendRetry(RETRY_ERROR)
    }

    private fun startSession(token: String) {
        // A missing setting throws IllegalStateException before any state is touched, so no writer
        // or session is left behind.
        val url = checkNotNull(System.getProperty(STREAMING_URL)) { "No liveness server set ($STREAMING_URL)" }
        // The capture replaces the help screen, so its animation is stopped.
        helpAnimation?.destroy()
        writer = FrameImageWriter(controller.context, ImageData::class.java, controller.authorizationModel.sessionKey)
        tracker.markNoFace()
        val started = JalleLor.startSession(controller.context, url, token)
        session = started
        sendScanStep(IxrerexScanStep.STARTED)
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main).also {
            // The session's current state is handled first, so a state reached before the
            // collection begins is not missed.
            it.launch {
                // a session refused at its start has ended already
                if (!onState(started.currentState)) return@launch
                // Only states of this session pass the identity check; takeWhile stops the
                // collection once onState returns false, and the empty collect just drives the
                // flow.
                JalleLor.sessionState.filterNotNull().filter { state -> state.session === started }
                    .takeWhile { state -> onState(state.state) }.collect {}
            }
        }
    }

    /** Follows the session's state; false once it has ended. */
    private suspend fun onState(state: JalleLorState): Boolean {
        when (state) {
            is JalleLorState.Connecting, is JalleLorState.Connected -> tracker.markNoFace()
            is JalleLorState.Processing -> {
                // PROCESSING is sent once per session, not on every progress update.
                if (scanPartModel.scanStep != IxrerexScanStep.PROCESSING) sendScanStep(IxrerexScanStep.PROCESSING)
                // the frames go up while the user holds still in front of the camera
                tracker.onExtractionUpdate(ExtractionUpdateInterface.build(ExtractionUpdateState.holdStill, state.progress))
            }
            is JalleLorState.Success -> end(FaceScanPartModel.SUCCESS, state.result.frame, RETRY_FAILED)
            is JalleLorState.Failure -> end(state.result.reason.name, state.result.frame, RETRY_FAILED)
            is JalleLorState.Error -> end(state.exception.javaClass.simpleName, null, RETRY_ERROR)
            is JalleLorState.Cancelled -> end(state.source.name, null, RETRY_CANCELLED)
        }
        // After a final state end has cleared the session, so this returns false and the
        // collection stops.
        return session != null
    }

    /**
     * Writes the session's frame, waits for the files and reports the result with the time per state: CAN_FINISH
     * with the model, or else RETRY with [retryCode].
     */
    private suspend fun end(result: String, frame: Bitmap?, retryCode: Int) {
        // The frame is captured before the writer stops, so it is part of the files waited for.
        // For example, Success with a frame gives one image and result "SUCCESS", so isComplete
        // holds; Success with no frame leaves images empty and ends in RETRY 601.
        frame?.let { capture(it) }
        // The local copy keeps the IO block on this session's writer even if the field changes
        // meanwhile.
        val imageWriter = writer
        withContext(Dispatchers.IO) { imageWriter?.stop(true) }
        frames.forEach { it.release() }
        frames.clear()
        // Clearing the session makes onState return false, which ends the state collection.
        session = null
        // the vendor's session takes its frames at the selfie's (near) distance
        scanPartModel.stats = tracker.toMetaInfo(SubjectDistance.NEAR).also {
            Analytics.add(MobileEvents.performance("face", it))
        }
        // The result must be set before isComplete is read, which needs it to equal SUCCESS and at
        // least one image.
        scanPartModel.result = result
        if (scanPartModel.isComplete) {
            complete = true
            sendScanStep(IxrerexScanStep.CAN_FINISH, scanPartModel)
        } else {
            sendRetry(retryCode)
        }
    }

    private fun capture(bitmap: Bitmap) {
        // Without a writer the frame is dropped and no image is added.
        val imageWriter = writer ?: return
        // One timestamp serves both the frame and its metadata.
        val timestamp = System.currentTimeMillis()
        // The bitmap is the whole image, so the preview and the image have the same size and the
        // extraction area covers all of it.
        val size = Size(bitmap.width, bitmap.height)
        val frame = LivenessFrame(timestamp, ImageSource(bitmap), Frame.MetaData(timestamp), PreviewProperties(size, size),
            Rect(0, 0, bitmap.width, bitmap.height))
        frames.add(LivenessImage(frame))
        // The writer returns the ImageData of the written file, which the model keeps for the
        // upload and for retry's deletion.
        scanPartModel.images.add(imageWriter.capture(frame.imageSource, frame.previewProperties, frame.metadata, frame.extractionArea))
    }

    private fun endSession() {
        // Cancelling the scope stops the state collection, so no later state of this session
        // reaches onState.
        scope?.cancel()
        scope = null
        session = null
        // Passes false, unlike end's stop(true) on the IO thread; the writer itself stays set, so
        // retry can still delete its files.
        writer?.stop(false)
        frames.forEach { it.release() }
        frames.clear()
    }

    private fun sendRetry(code: Int) {
        // Code 2 picks the cancelled message, 601 the failed one, and 602 or any other code the
        // error message.
        val message = controller.context.getString(
            when (code) {
                RETRY_CANCELLED -> R.string.ixrerex_error_case_cancelled
                RETRY_FAILED -> R.string.ixrerex_face_retry_failed
                else -> R.string.ixrerex_face_retry_error
            }
        )
        sendScanStep(IxrerexScanStep.RETRY, IxrerexRetryReason(code, message))
    }

    /** Shows how the selfie is taken, with the flash of the premium (genuine presence) check. */
    override fun getHelpAnimation(animationView: IxrerexAnimationView) {
        // Inflated without attaching, then added after the old views are removed, so the view
        // holds one animation only.
        val layout = LayoutInflater.from(animationView.context)
            .inflate(R.layout.ixrerex_face_helpanimation, animationView, false) as MotionLayout
        animationView.removeAllViews()
        animationView.addView(layout)
        // An earlier animation is destroyed before it is replaced.
        helpAnimation?.destroy()
        helpAnimation = FaceHelpAnimation(MobileContext(animationView.context)).apply {
            configure(layout, scanPartModel.verificationType == VerificationType.JALLELOR_PREMIUM)
            applyCustomizations(animationView.context)
            start()
        }
    }

    /**
     * The retry codes sent with IxrerexRetryReason; sendRetry picks its message by them.
     */
    companion object {
        /** The setting that names the liveness vendor's streaming server. */
        const val STREAMING_URL = "ixrerex.liveness.url"
        const val RETRY_CANCELLED = 2
        const val RETRY_FAILED = 601
        const val RETRY_ERROR = 602
    }
}
