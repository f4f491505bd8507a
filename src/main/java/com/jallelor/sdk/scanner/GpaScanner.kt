/*
 * Drives a two-state scanner that first judges the lighting of the face and then runs a
 * colour-flash capture sequence. In DetectingState each frame goes through the base face
 * processing and the lighting detector. A changed quality result, possibly overridden by a pose
 * mapping, is stored in lastCannyState and sent to the view and as lux data. A ResetEvent, raised
 * by the view's ready, tap or countdown events, moves to FlashingState only if that stored result
 * is valid or flashing is forced for debugging. From then on FlashingManager callbacks drive the
 * colour flashes, and each onReset callback adds one pending frame that checkEncodeFrame sends to
 * the encoder.
 */
package com.jallelor.sdk.scanner

import android.content.Context
import android.graphics.Bitmap
import com.jallelor.sdk.camera.CameraInfo as EncoderInfo
import com.jallelor.sdk.camera.CameraFrame as FrameEvent
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.claim.Claim
import com.jallelor.sdk.encoder.EncoderEvent
import com.jallelor.sdk.detector.FaceDetectorContract
import com.jallelor.sdk.face.FaceEvent as FinalState
import com.jallelor.sdk.core.FlashColor
import com.jallelor.sdk.core.LightingEvent
import com.jallelor.sdk.core.GpaViewAction
import com.jallelor.sdk.core.GpaViewEvent
import com.jallelor.sdk.core.Detector as LightingDetector
import com.jallelor.sdk.events.ScannerEvent
import com.jallelor.sdk.streamer.StreamerAction
import com.jallelor.sdk.state.QualityResult
import com.jallelor.sdk.debug.DebugOutput
import com.jallelor.sdk.face.model.FaceFeature
import com.jallelor.sdk.model.ColorSquare
import com.jallelor.sdk.flashing.FlashingManager
import com.jallelor.sdk.lux.LightingValues
import com.jallelor.sdk.quality.LuxData
import com.jallelor.sdk.quality.QualitySnapshot
import com.jallelor.sdk.pose.PoseFlashMapper
import com.jallelor.sdk.encoder.stats.Summary
import com.jallelor.sdk.encoder.stats.isWithinTolerance
import com.tinder.StateMachine
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicInteger

/**
 * Face scanner that evaluates the lighting of the face while performing the standard actions for a
 * face scanner. This analysis is then used to trigger the flashing sequence.
 */
internal class GpaScanner(
    private val context: Context,
    sessionOptions: ClientOptions,
    cameraInfo: EncoderInfo,
    claimResponse: Claim,
    private val lightingDetector: LightingDetector,
    private val faceDetector: FaceDetectorContract,
    private val streamerAction: MutableSharedFlow<StreamerAction>,

    private val gpaViewState: MutableStateFlow<FinalState?>,
    private val gpaViewEvents: SharedFlow<GpaViewEvent>,
    private val gpaViewActions: MutableSharedFlow<GpaViewAction>,
    private val gpaViewFlashWithColor: MutableSharedFlow<FlashColor>,

    private val cameraFPS: StateFlow<Summary>,
    private val rendererFPS: StateFlow<Summary>,
    private val cameraActions: MutableSharedFlow<LightingEvent>,
    private val frameCount: MutableStateFlow<Int?>,
    displayOrientation: StateFlow<Orientation?>,

    scannerEvents: MutableSharedFlow<ScannerEvent>,
    private val encoderActions: MutableSharedFlow<EncoderEvent>,
    streamerActions: MutableSharedFlow<StreamerAction>,
    selfieBitmap: MutableStateFlow<Bitmap?>,
    private val lightingDetectorDebug: MutableSharedFlow<String>,
    faceFeatureFlow: MutableSharedFlow<FaceFeature?>,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) :
    FaceScanner(
        context = context,
        cameraInfo = cameraInfo,
        claimResponse = claimResponse,
        faceDetector = faceDetector,
        displayOrientation,
        scannerEvents = scannerEvents,
        streamerActions = streamerActions,
        faceFeatureFlow = faceFeatureFlow,
        selfieBitmap = selfieBitmap,
        defaultDispatcher = defaultDispatcher

    ) {

    // Last reported lighting result. ResetEvent reads its isValid, processCannyFace compares
    // against its state to drop repeats, and startFlashing takes its lighting values.
    private var lastCannyState: QualityResult? = null

    // Assigned in init. legacyListener reads it inside its callbacks, so it must be set before the
    // manager invokes them.
    private lateinit var flashingManager: FlashingManager

    // Lux value last sent as GpaViewAction.Lux. sendFrameActions compares each new reading against
    // it and updates it only when a value is sent.
    private var lastLuxValue: Double? = null

    // Every view trigger funnels into the same event, and the state machine decides what it means.
    // In DetectingState it may start flashing; FlashingState has no handler, so the event is
    // ignored there.
    private fun sendReset() {
        stateMachine.transition(GpaEvent.ResetEvent)
    }

    // Read for two switches: isFlashingForced lets flashing start without a valid result, and
    // isEnabled turns on diagnostics and debug info.
    private val debugOutput = DebugOutput(context)

    /** Frames requested by the flashing manager that still have to be encoded. */
    private val flashRequests = AtomicInteger(0)

    // Passed to emitSelfieFrameIfRequired for every frame that checkEncodeFrame sends to the
    // encoder.
    override val maxFrames: Int = 4

    private val legacyListener = object : FlashingManager.Listener {

        override fun onFlashFinished() {

        }

        // Runs in a coroutine so the manager's callback returns at once. Progress is one-based:
        // index 3 with flashCount 10 gives 0.4. Fade-out is requested from 80% on, so with
        // flashCount 10 only indexes 8 and 9 set it. The duration is refreshed from the current
        // camera and renderer FPS averages before every flash.
        override fun onFlashRequested(
            index: Int,
            event: ColorSquare?,
            frames: Int
        ) {
            // present ui notification
            launch {
                val color = context.resources.getColor(event!!.codePoint)
                val progress = (index + 1).toFloat() / flashingManager.flashCount
                flashingManager.setDuration(
                    cameraFPS.value.average.toFloat(),
                    rendererFPS.value.average.toFloat()
                )
                stateMachine.transition(
                    GpaEvent.FlashWithColor(
                        color, progress,
                        frames.toLong(),
                        index >= (flashingManager.flashCount * .80)
                    )
                )
            }
        }

        // Each call adds one pending frame. checkEncodeFrame later uses up these pending frames
        // one at a time.
        override fun onReset() {
            flashRequests.incrementAndGet()
        }

    }


    /**
     * Maps the face pose to a canny state once the lighting is valid
     */
    private val poseFlashMapper: PoseFlashMapper
    // The flashing manager must exist before the view events are collected, because a reset can
    // reach startFlashing, which calls flashingManager.start.
    init {
        poseFlashMapper = PoseFlashMapper()

        captureController.configure(claimResponse.supplementaryEnabled)

        flashingManager = FlashingManager(
            claimResponse.frameCount, claimResponse.encoderInfo,
            legacyListener
        )

        launch { frameCount.emit(flashingManager.frameCount) }
        launch {
            gpaViewEvents.collect { event ->
                when (event) {
                    // With forced flashing, the reset fires three seconds after READY without any
                    // user action. The inner launch keeps the delay from blocking the collection
                    // of later view events.
                    GpaViewEvent.READY -> if (debugOutput.isFlashingForced()) {
                        launch {
                            delay(3000L)
                            sendReset()
                        }
                    }
                    GpaViewEvent.TAP_TO_START -> sendReset()
                    GpaViewEvent.COUNTDOWN_COMPLETE -> sendReset()
                    else -> {}
                }
            }
        }

    }


    // #####################################################################

    @Suppress("RemoveRedundantQualifierName")
    sealed class GpaState {
        override fun toString(): String = "GPAState [" + javaClass.simpleName + "]"

        object DetectingState : GpaState()
        object FlashingState : GpaState()
    }

    @Suppress("RemoveRedundantQualifierName")
    sealed class GpaAction {
        override fun toString(): String = "GPAAction [" + javaClass.simpleName + "]"

        /**
         * Processes a newly-sampled frame for canny detection
         */
        data class ProcessCannyFrame(val frame: FrameEvent) : GpaAction()

        /**
         * Processes a newly-sampled frame for flashing capture
         */
        data class ProcessFlashingFrame(val frame: FrameEvent) : GpaAction()

        /**
         * Sends a GPA View state update
         */
        data class SendView(val gpaViewState: FinalState) : GpaAction()
        /**
         * Side effect of the only state change, from DetectingState to FlashingState, and it runs
         * startFlashing.
         */
        object StartFlashingAction : GpaAction()

        data class FlashWithColor(val event: GpaEvent.FlashWithColor) : GpaAction()
    }

    @Suppress("RemoveRedundantQualifierName")
    sealed class GpaEvent {
        override fun toString(): String = "GPAEvent [" + javaClass.simpleName + "]"

        data class NewFrame(val frame: FrameEvent) : GpaEvent()
        data class NewCannyUI(val gpaViewState: FinalState) : GpaEvent()

        object ResetEvent : GpaEvent()

        data class FlashWithColor(
            val color: Int,
            val progress: Float,
            val estimatedDurationMillis: Long,
            val fadeOutIfNeeded: Boolean,
        ) : GpaEvent()
    }

    // Both states keep themselves with dontTransition for every event except an accepted reset.
    // The work for each event travels as a GpaAction and runs in onTransition.
    private val stateMachine: StateMachine<GpaState, GpaEvent, GpaAction> =
        StateMachine.create<GpaState, GpaEvent, GpaAction> {
            initialState(GpaState.DetectingState)

            state<GpaState.DetectingState> {
                on<GpaEvent.NewCannyUI> { event -> dontTransition(GpaAction.SendView(event.gpaViewState)) }
                on<GpaEvent.NewFrame> { event -> dontTransition(GpaAction.ProcessCannyFrame(event.frame)) }
                on<GpaEvent.ResetEvent> {
                    // Flashing only starts on a valid canny result unless it is forced for debugging
                    if (!debugOutput.isFlashingForced() && lastCannyState?.isValid != true) {
                        dontTransition()
                    } else {
                        transitionTo(GpaState.FlashingState, GpaAction.StartFlashingAction)
                    }
                }
            }

            // FlashingState has no ResetEvent or NewCannyUI handler, so once flashing starts,
            // further resets and canny UI updates are ignored and flashing cannot be restarted.
            state<GpaState.FlashingState> {
                on<GpaEvent.FlashWithColor> { event -> dontTransition(GpaAction.FlashWithColor(event)) }
                on<GpaEvent.NewFrame> { event -> dontTransition(GpaAction.ProcessFlashingFrame(event.frame)) }
            }

            // Events without a handler in the current state, such as FlashWithColor during
            // detection, give an invalid transition and are dropped here. Each action runs in its
            // own coroutine, so the processing of consecutive frames can overlap.
            onTransition { transition ->
                val validTransition =
                    transition as? StateMachine.Transition.Valid<*, *, *> ?: return@onTransition
                val action = validTransition.sideEffect as GpaAction?
                launch {
                    when (action) {
                        is GpaAction.ProcessCannyFrame -> launch {
                            // The super call is needed, because this class's override only posts
                            // NewFrame again. Calling it here would loop frames back into the
                            // state machine.
                            super.processFrameForCanny(action.frame)
                            sendFrameActions()
                            checkEncodeSupplementaryFrame(action.frame)
                            updateDebugOutput()
                        }
                        is GpaAction.ProcessFlashingFrame -> launch {
                            sendFrameActions()
                            checkEncodeFrame(action.frame)
                            updateDebugOutput()
                        }
                        is GpaAction.SendView -> launch { gpaViewState.emit(action.gpaViewState) }
                        is GpaAction.StartFlashingAction -> launch { startFlashing() }
                        is GpaAction.FlashWithColor -> launch {
                            gpaViewFlashWithColor.emit(
                                FlashColor(
                                    action.event.color,
                                    action.event.progress,
                                    action.event.estimatedDurationMillis
                                )
                            )
                            if (action.event.fadeOutIfNeeded) {
                                gpaViewActions.emit(GpaViewAction.FadeOut)
                            }
                        }
                        null -> {}
                    }
                }
            }
        }

    // Supplementary frames are flagged true and go out only after captureController has been
    // started. The view gets a CaptureFrame action for each one.
    private suspend fun checkEncodeSupplementaryFrame(frame: FrameEvent) {
        if (!captureController.isStarted()) return

        gpaViewActions.emit(GpaViewAction.CaptureFrame)
        encoderActions.emit(
            EncoderEvent.Frame(
                frame,
                true,
                flashingManager.frameCount
            )
        )
    }

    // Example: with 2 pending the counter drops to 1 and the frame is encoded. At 0 it stays 0 and
    // the frame is skipped.
    private suspend fun checkEncodeFrame(frame: FrameEvent) {
        // With no pending request the frame is dropped. Otherwise one request is consumed, in the
        // same atomic step as the check, before the frame is sent to the encoder.
        if (flashRequests.getAndUpdate { if (it > 0) it - 1 else it } == 0) return
        val frameCount = flashingManager.frameCount
        encoderActions.emit(
            EncoderEvent.Frame(
                frame,
                false,
                frameCount,
            )
        )
        emitSelfieFrameIfRequired(frame, maxFrames)
    }

    // The view and camera are told to prepare first, and capture and the flash sequence then start
    // at the current FPS averages. The last lighting values are reported as "flashing_start" when
    // a result exists, and the camera is switched into flashing last.
    private suspend fun startFlashing() {
        gpaViewActions.emit(GpaViewAction.StartFlashing)
        cameraActions.emit(LightingEvent.Prepare)

        captureController.start()
        flashingManager.start(cameraFPS.value.average.toFloat(), rendererFPS.value.average.toFloat())
        lastCannyState?.lightingValues?.let { sendClientLuxData("flashing_start", it) }
        cameraActions.emit(LightingEvent.Flashing(true))
    }

    // Frames arriving after the job is no longer active are ignored. Otherwise the current state
    // picks lighting analysis or flash capture.
    override suspend fun processFrameForCanny(frame: FrameEvent) {
        if (job.isActive)
            stateMachine.transition(GpaEvent.NewFrame(frame))
    }

    // A valid detector result with a known pose can be replaced by the pose mapper's state,
    // keeping the detector's lighting values. A null result is discarded. A run of equal states
    // reports only its first, so lux data and view updates go out only on changes. lastCannyState
    // is updated before the UI event, so a later reset sees the new validity.
    override suspend fun processCannyFace(frame: FrameEvent, bitmap: Bitmap, lastFeatureEventEmitted: FaceFeature?) {
        var state = lightingDetector.processFrame(bitmap, lastFeatureEventEmitted)
        if (state != null && lastFeatureEventEmitted != null && state.isValid) {
            val pose = lastFeatureEventEmitted.pose
            if (pose != null) {
                val mappedState = poseFlashMapper.map(pose)
                if (mappedState != null) state = QualityResult(mappedState, state.lightingValues)
            }
        }
        if (state == null) {
            return
        }
        if (state.state == lastCannyState?.state) {
            return
        } else {
            lastCannyState = state
        }
        val cannyState = state.state
        val eventName = cannyState.eventName
        sendClientLuxData(eventName, state.lightingValues)
        launch {
            stateMachine.transition(GpaEvent.NewCannyUI(cannyState.toFinalState()))
        }
    }

    // Debug text is fetched from the detector only when debug output is enabled, and is skipped
    // when the detector returns null.
    private suspend fun updateDebugOutput() {
        if (debugOutput.isEnabled()) {
            lightingDetector.getDebugInfo()?.let { lightingDetectorDebug.emit(it) }
        }
    }

    // Lux reaches the view on every frame in both states, whenever isWithinTolerance rejects the
    // reading against lastLuxValue. Diagnostics follow only in debug mode.
    private suspend fun sendFrameActions() {
        val luxValue = lightingDetector.getLightLevel().toDouble()
        if (!isWithinTolerance(lastLuxValue, luxValue, SELFIE_TOLERANCE_RATIO)) {
            gpaViewActions.emit(GpaViewAction.Lux(luxValue))
            this.lastLuxValue = luxValue
        }

        if (!debugOutput.isEnabled()) {
            // We don't need to process (and allocate garbage for) diagnostics that we don't need.
            return
        }

        gpaViewActions.emit(GpaViewAction.Diagnostics(lightingDetector.getQuality()))
    }

    // Each record pairs the detector's current light level with the snapshot's lux, the wall-clock
    // time, the event name and the quality text, which is an empty string when there is no
    // quality. It is emitted in a separate coroutine so the caller does not wait on the streamer.
    private suspend fun sendClientLuxData(
        eventName: String,
        values: QualitySnapshot
    ) {
        val data = LuxData(
            LightingValues(lightingDetector.getLightLevel(), values.lux), System.currentTimeMillis(), eventName,
            lightingDetector.getQuality()?.toString() ?: ""
        )
        launch {
            streamerAction.emit(StreamerAction.LuxData(data))
        }
    }

    // Stops the flash sequence and both detectors.
    override fun doStop() {
        flashingManager.stop()
        lightingDetector.stop()
        faceDetector.stop()
    }

    companion object {
        /**
         * A lux value within this tolerance of the last value sent is not sent again.
         */
        private const val SELFIE_TOLERANCE_RATIO = 1e-7
    }


}
