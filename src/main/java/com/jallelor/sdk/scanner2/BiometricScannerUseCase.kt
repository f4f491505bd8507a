/*
 * Runs one biometric scan as a state machine. Public start and cancel, and sendFrame's error path,
 * feed UiEvents into the machine. One transition handler then calls the action methods here. Those
 * methods publish to the nexus flows: currentState for app-facing states, viewActions for UI
 * commands and streamerActions for frames and the end-of-session signal. In init, one coroutine
 * per nexus input flow hands items to a collector object that receives this use case. With the
 * default dispatcher all of these coroutines share one thread, and doStop shuts down the camera,
 * container, encoder, streamer and nexus.
 */
package com.jallelor.sdk.scanner2

import android.content.Context
import com.jallelor.sdk.CancelSource
import com.jallelor.sdk.FailureReason
import com.jallelor.sdk.JalleLorState
import com.jallelor.sdk.claim.Claim
import com.jallelor.sdk.claim.HeaderBuilder
import com.jallelor.sdk.capture.CameraApi
import com.jallelor.sdk.encoder.EncodedFrame
import com.jallelor.sdk.encoder.Encoder
import com.jallelor.sdk.contract.KeyStore
import com.jallelor.sdk.launcher.Launcher
import com.jallelor.sdk.core.StateHolder
import com.jallelor.sdk.components.ScanUseCase
import com.jallelor.sdk.session.ScannerContainer
import com.jallelor.sdk.events.ScannerEvent
import com.jallelor.sdk.hardware.SensorSampler
import com.jallelor.sdk.streamer.Streamer
import com.jallelor.sdk.streamer.StreamerAction
import com.jallelor.sdk.streamer.StreamerResult
import com.jallelor.sdk.core.FrameType
import com.jallelor.sdk.core.ResultSink
import com.jallelor.sdk.core.exception.JalleLorException
import com.jallelor.sdk.core.exception.UnexpectedErrorException
import com.jallelor.sdk.crypto.SecurityLevel
import com.jallelor.sdk.logging.IPLog
import com.jallelor.sdk.codec.EncoderConfig
import com.jallelor.sdk.scanner.SensorSample
import com.jallelor.sdk.signing.AssuranceException
import com.jallelor.sdk.encoder.stats.toDisplayString
import com.jallelor.sdk.encoder.stats.simpleNameOf
import com.jallelor.sdk.result.AssuranceSource
import com.jallelor.sdk.result.StreamingResult
import com.jallelor.sdk.telemetry.FailureResult
import com.jallelor.sdk.telemetry.SuccessResult
import com.jallelor.sdk.telemetry.describeException
import com.jallelor.sdk.telemetry.formatPercent
import com.jallelor.sdk.utils.BaseCoroutineScope
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import com.tinder.StateMachine

/**
 * Drives the biometric scanning flow through a state machine, bridging the nexus, camera,
 * encoder, streamer and scanner container, and reports progress and results as [JalleLorState] updates.
 */
class BiometricScannerUseCase(
    internal val context: Context,
    internal val nexus: StateHolder,
    token: String,
    private val camera: CameraApi,
    private val encoder: Encoder,
    private val keyStore: KeyStore,
    internal val scannerContainer: ScannerContainer,
    private val streamer: Streamer,
    internal val clientStartPacket: AssuranceSource,
    internal val uiInitiator: Launcher,
    private val sensorSampler: SensorSampler,
    // One coroutine at a time, so the state machine's effects run in the order of their transitions
    // (a late progress update cannot follow the result).
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)
) :
    BaseCoroutineScope(defaultDispatcher),
    ScanUseCase {
    /**
     * Read once at construction, so sendFrame's choice to sign or not is fixed for the life of
     * this use case.
     */
    private val cryptoSupport: SecurityLevel = keyStore.securityLevel
    private var resultSink: ResultSink? = null

    /**
     * Starts the scan by sending the start event to the state machine.
     */
    override fun start() {
        // The machine begins in Idle, so what Started leads to is decided by IdleStateConfigurer's
        // setup.
        stateMachine.transition(UiEvent.Started)
    }

    /**
     * Launches the emission of the close-UI event to signal that the scanner interface should be hidden.
     */
    internal suspend fun actionCloseUI() {
        // The emit runs in a child coroutine and this function returns without waiting for it. On
        // the one-thread dispatcher the child starts only when the caller suspends or finishes, so
        // any work the caller does next may happen before CloseUi is emitted.
        launch {
            nexus.viewActions.emit(ScannerEvent.CloseUi)
        }
    }

    /**
     * Fire-and-forget like actionCloseUI but emits AbortUi. actionReportResultAndCloseUI calls it
     * right before reporting, so the abort is not guaranteed to reach viewActions before the
     * result state.
     */
    internal suspend fun actionAbortUI() {
        launch {
            nexus.viewActions.emit(ScannerEvent.AbortUi)
        }
    }

    /**
     * When a claim has been received, publishes it and its media configuration to the nexus.
     */
    internal fun actionStartUI(event: UiEvent) {
        // Any other event type is ignored without effect.
        if (event is UiEvent.ClaimReceived) {
            launch {
                // The collector runs in its own child coroutine, so the two emissions below do not
                // wait for collectClaim to finish. On the one-thread dispatcher the child starts
                // only once the outer coroutine suspends.
                launch {
                    ClaimFlowCollector(
                        this@BiometricScannerUseCase,
                        event
                    ).collectClaim()
                }
                // emitProcessing and sendFrame read claimResponse.value, so until this lands
                // frames are dropped and progress headers are empty.
                nexus.claimResponse.emit(event.claimResponse)
                // The encoder config is built from the claim's own mediaConfig, so it changes with
                // every ClaimReceived.
                nexus.encoderConfig.emit(EncoderConfig(event.claimResponse.mediaConfig))
            }
        }
    }

    /**
     * Emits a [JalleLorState.Processing] update containing the current scan progress and
     * a formatted header string built from claim state data.
     */
    internal suspend fun emitProcessing(action: UiAction.ProcessProgress) {
        // Snapshot of the latest claim. It is null until actionStartUI has published one.
        val claim = nexus.claimResponse.value
        // With no claim the header falls back to an empty string. For example, progress 0.4 before
        // any claim emits Processing(0.4, "").
        val header =
            claim?.let { claim ->
                HeaderBuilder.build(
                    context,
                    claim.sessionId,
                    action.progress,
                    claim.assurance
                )
            }
                ?: ""
        nexus.currentState.emit(JalleLorState.Processing(action.progress, header))
    }

    /**
     * Translates a [StreamingResult] into either a
     * [JalleLorState.Success] or [JalleLorState.Failure] state emission.
     */
    internal suspend fun handleResultAction(action: UiAction.ReportResult) {
        val result = action.result
        // Both branches attach whatever selfieBitmap holds right now. A bitmap set later is not
        // included.
        if (result.isSuccess) {
            nexus.currentState.emit(
                JalleLorState.Success(
                    SuccessResult(
                        nexus.selfieBitmap.value
                    )
                )
            )
        } else {
            // Only the feedback code decides the failure reason. The rest of the StreamingResult
            // is not passed on.
            nexus.currentState.emit(
                JalleLorState.Failure(
                    FailureResult(
                        FailureReason.fromFeedbackCode(
                            result.feedbackCode
                        ), nexus.selfieBitmap.value
                    )
                )
            )
        }
    }

    /**
     * Aborts the scanner UI, then reports the result.
     */
    internal suspend fun actionReportResultAndCloseUI(action: UiAction.ReportResultAndClose) {
        // This only launches the AbortUi emission and does not wait for it (see actionAbortUI).
        actionAbortUI()
        // Re-wrapping the result reuses exactly the success/failure translation of a plain
        // ReportResult.
        handleResultAction(UiAction.ReportResult(action.result))
    }

    /**
     * Emits an [JalleLorState.Error] to the application API with the given exception.
     */
    internal suspend fun emitError(e: JalleLorException) {
        nexus.currentState.emit(JalleLorState.Error(e))
    }

    /**
     * Emits an [JalleLorState.Cancelled] event to the application API, indicating that
     * the assurance session was cancelled by the given canceller.
     */
    internal suspend fun emitCancelled(canceller: CancelSource) {
        nexus.currentState.emit(JalleLorState.Cancelled(canceller))
    }

    /**
     * Optionally signs the encoded frame with the device key, then emits a
     * [StreamerAction.SendFrame] action if the current claim has extra options.
     */
    internal suspend fun sendFrame(frame: EncodedFrame) {

        // The signature is null when the key store reports UNSUPPORTED or signing throws
        // AssuranceException. In both cases the frame is still sent, just unsigned. Other
        // exception types from sign are not caught here.
        val signature =
            if (cryptoSupport != SecurityLevel.UNSUPPORTED) try {
                keyStore.sign(frame.data)
            } catch (e: AssuranceException) {
                // An AssuranceException is only printed and logged, so a signing failure never
                // stops the scan.
                e.printStackTrace()
                IPLog.w(simpleNameOf(this), e.localizedMessage)
                null
            } else {
                null
            }
        val claim = nexus.claimResponse.value
        // A frame is sent only if a claim exists and its mediaConfig has extraOptions. Otherwise
        // it is discarded silently.
        if (claim != null) {
            val streamOptions = claim.mediaConfig?.extraOptions
            if (streamOptions != null) {
                try {
                    // Sensor samples are looked up by the frame's timestamp, so each frame carries
                    // the samples that sampleSampler matches to that time.
                    val samples =
                        sensorSampler.getUniqueSamples(frame.timestampMs)
                    val sb = StringBuffer()
                    samples.forEach() { sample: SensorSample ->
                        if (sb.isNotEmpty()) {
                            sb.append(",")
                        }
                        sb.append(sample.id)
                    }

                    // Supplementary frames are tagged SUPPLEMENTARY. Every other frame is tagged
                    // AUTHENTICATION.
                    val captureMode =
                        if (frame.isSupplementary) {
                            FrameType.SUPPLEMENTARY
                        } else {
                            FrameType.AUTHENTICATION
                        }
                    // faceRect is null when no crop rectangle has been published to cropRectLA
                    // yet.
                    val videoFrameAction =
                        StreamerAction.VideoFrame(
                            StreamerResult(
                                data = frame.data,
                                timestampMs = frame.timestampMs,
                                sensorSamples = samples,
                                faceRect = nexus.cropRectLA.value?.cropRectFNormalised,
                                signature = signature,
                                extraConfig = streamOptions,
                                captureMode = captureMode,
                                sendFull = frame.sendFull
                            )
                        )
                    nexus.streamerActions.emit(videoFrameAction)
                } catch (e: JalleLorException) {
                    // A JalleLorException from sampling or emitting becomes an ErrorOccurred
                    // event, and the current state's handlers decide what follows. Exceptions of
                    // other types propagate to the caller.
                    stateMachine.transition(UiEvent.ErrorOccurred(e))
                }
            }
        }
    }

    /**
     * Emits [StreamerAction.Finish] when called without an exception, else tells the server of
     * the failure.
     */
    internal suspend fun notifyErrorInternal(e: JalleLorException? = null) {
        // A call with no argument signals a normal end (Finish). Passing an exception sends Failed
        // carrying it instead.
        nexus.streamerActions.emit(if (e == null) StreamerAction.Finish else StreamerAction.Failed(e))
    }

    /**
     * Tells the server that the user cancelled.
     */
    internal suspend fun abortClaimAndCancel() {
        nexus.streamerActions.emit(StreamerAction.Cancelled)
    }

    /**
     * Stops the camera and scanner container to release hardware resources.
     */
    private fun stopSubsystems() {
        // Called from both doStop and handleCoroutineException, so a coroutine failure followed by
        // stop reaches these calls twice.
        camera.stop()
        scannerContainer.stop()
    }

    /**
     * Cancels the scan on behalf of the app by sending a cancellation event to the state machine.
     */
    override fun cancel() {
        // CancelSource.APP records that the host app asked for the cancel.
        stateMachine.transition(UiEvent.Cancelled(CancelSource.APP))
    }

    /**
     * Called by [BaseCoroutineScope] to stop the subsystems, the encoder and the streamer,
     * and to release the nexus.
     */
    override fun doStop() {
        // Frame producers (camera, container, encoder) and the streamer are stopped before the
        // nexus is released, so nothing is left writing to it.
        stopSubsystems()
        encoder.stop()
        streamer.stop()
        nexus.release()
    }

    /**
     * Handles any uncaught exception from a coroutine by aborting the UI, stopping the scanner,
     * and emitting an [JalleLorState.Error] to the application API.
     */
    override fun handleCoroutineException(
        coroutineContext: CoroutineContext,
        throwable: Throwable
    ) {
        // This handler cannot suspend, hence tryEmit. If the flow cannot take the event without
        // suspending, tryEmit returns false, that result is ignored and the event is lost.
        nexus.viewActions.tryEmit(ScannerEvent.AbortUi)
        stopSubsystems()
        // The order is UI abort, hardware stop, base-class handling, then the error state. Any
        // throwable, whatever its type, is wrapped in UnexpectedErrorException.
        super.handleCoroutineException(coroutineContext, throwable)
        nexus.currentState.tryEmit(
            JalleLorState.Error(
                UnexpectedErrorException(
                    context,
                    throwable
                )
            )
        )
    }

    /**
     * Side effects carried by transitions and run by the transition handler. toString renders
     * "Action [Name]", and subclasses append details for logging.
     */
    sealed class UiAction {
        override fun toString(): String =
            "Action [" +
                javaClass.simpleName +
                "]"

        object ShowUi : UiAction()

        object HideUi : UiAction()

        object StartUi : UiAction()

        object ReportCancel : UiAction()

        internal data class AbortUiAndCancel(
            val canceller: CancelSource
        ) : UiAction()

        object ResetUi : UiAction()

        internal data class AbortWithError(
            val exception: JalleLorException
        ) : UiAction() {
            override fun toString(): String = "${super.toString()} ${exception.describeException()}"
        }

        internal data class AbortClaimAndCancel(
            val canceller: CancelSource
        ) : UiAction()

        internal data class ReportError(
            val exception: JalleLorException
        ) : UiAction() {
            override fun toString(): String = "${super.toString()} ${exception.describeException()}"
        }

        internal data class ProcessProgress(
            val progress: Double
        ) : UiAction() {
            /**
             * ProcessProgress(0.5) renders as "Action [ProcessProgress] " followed by
             * formatPercent(0.5).
             */
            override fun toString(): String = "${super.toString()} ${formatPercent(progress)}"
        }

        internal data class ReportException(
            val exception: JalleLorException
        ) : UiAction() {
            override fun toString(): String = "${super.toString()} ${exception.describeException()}"
        }

        internal data class ReportCancelled(
            val canceller: CancelSource
        ) : UiAction() {
            /**
             * This appends the fixed word "Cancelled", not the canceller value.
             */
            override fun toString(): String = "${super.toString()} Cancelled"
        }

        internal data class ReportResult(
            val result: StreamingResult
        ) : UiAction() {
            override fun toString(): String = "${super.toString()} ${result.toDisplayString()}"
        }

        internal data class ReportResultAndClose(
            val result: StreamingResult
        ) : UiAction() {
            override fun toString(): String = "${super.toString()} ${result.toDisplayString()}"
        }
    }

    /**
     * Inputs to the state machine. In this file, start sends Started, cancel sends Cancelled(APP)
     * and sendFrame sends ErrorOccurred.
     */
    sealed class UiEvent {
        override fun toString(): String =
            "Event [" +
                javaClass.simpleName +
                "]"

        object Started : UiEvent()

        object Stopped : UiEvent()

        internal data class ClaimReceived(
            val claimResponse: Claim
        ) : UiEvent() {
            /**
             * Logs use the claim's display string rather than the data class's default toString.
             */
            override fun toString(): String = "${super.toString()} ${claimResponse.toDisplayString()}"
        }

        object ClaimCompleted : UiEvent()

        object Aborted : UiEvent()

        internal data class ScoreReceived(
            val score: Double
        ) : UiEvent() {
            override fun toString(): String = "${super.toString()} ${formatPercent(score)}"
        }

        internal data class ResultReceived(
            val result: StreamingResult
        ) : UiEvent() {
            override fun toString(): String = "${super.toString()} ${result.toDisplayString()}"
        }

        object Reset : UiEvent()

        internal data class ErrorOccurred(
            val exception: JalleLorException
        ) : UiEvent() {
            override fun toString(): String = "${super.toString()} ${exception.describeException()}"
        }

        internal data class Cancelled(
            val canceller: CancelSource
        ) : UiEvent()
    }

    /**
     * The seven states of the machine. Idle is the initial one, and each state's allowed events
     * come from the configurer registered for it below.
     */
    sealed class UiState {
        override fun toString(): String =
            "State [" +
                javaClass.simpleName +
                "]"

        object Idle : UiState()

        object Starting : UiState()

        object Scanning : UiState()

        object Processing : UiState()

        object Finishing : UiState()

        object Succeeded : UiState()

        object Failed : UiState()
    }

    /**
     * This block runs before the stateMachine property below is initialised, because Kotlin runs
     * initialisers in declaration order.
     */
    init {
        ScannerInitializer()
        // Created on the main thread; until this coroutine runs, resultSink stays null.
        launch(Dispatchers.Main) {
            resultSink = ResultSink(context)
        }
        // Each input flow gets its own coroutine in this scope. With the default one-thread
        // dispatcher, collector callbacks never run in parallel with each other or with the action
        // methods.
        launch {
            nexus.streamerEvents.collect(StreamerEventCollector(this, this@BiometricScannerUseCase))
        }
        launch {
            nexus.scannerEvents.collect(ScannerEventCollector(this, this@BiometricScannerUseCase))
        }
        launch {
            // Null sizes are skipped and consecutive equal sizes are dropped. For example,
            // 1280x720, 1280x720, 1920x1080 reaches the collector as two sizes.
            nexus.cameraPreviewSize.filterNotNull().distinctUntilChanged().collect(SizeEventCollector(this@BiometricScannerUseCase))
        }
        launch {
            nexus.cameraEvents.collect(CameraEventCollector(this, this@BiometricScannerUseCase))
        }
        launch {
            nexus.encoderEvents.collect(EncoderEventCollector(this, this@BiometricScannerUseCase))
        }
        launch {
            // Null frames are filtered out, so the collector receives only real encoded frames.
            nexus.encoderFrames.filterNotNull().collect(ResultEventCollector(this@BiometricScannerUseCase))
        }
        launch {
            nexus.viewEvents.collect(ViewEventCollector(this, this@BiometricScannerUseCase))
        }
    }

    // Created after the observer coroutines have been launched
    internal val stateMachine =
        StateMachine
            .create<UiState, UiEvent, UiAction> {
                // Every scan begins in Idle, so start's Started event is the first one handled.
                initialState(UiState.Idle)
                state(StateMachine.Matcher.any(UiState.Idle::class.java)) { IdleStateConfigurer.configureStartup(this) }
                state(StateMachine.Matcher.any(UiState.Starting::class.java)) { StartingStateConfigurer.configure(this) }
                state(StateMachine.Matcher.any(UiState.Scanning::class.java)) { ScanningStateConfigurer.configure(this) }
                state(StateMachine.Matcher.any(UiState.Processing::class.java)) { ProcessingStateConfigurer.configure(this) }
                // Finishing gets its handlers from the EventRegistrar extension applied to the
                // state builder, not from a configurer object.
                state(StateMachine.Matcher.any(UiState.Finishing::class.java)) { with(EventRegistrar) { registerHandlers() } }
                state(StateMachine.Matcher.any(UiState.Succeeded::class.java)) { SucceededStateConfigurer.configureStreaming(this) }
                // Failed uses the empty configurer, so its event handling comes only from
                // configureEmpty.
                state(StateMachine.Matcher.any(UiState.Failed::class.java)) { EmptyStateConfigurer.configureEmpty(this) }
                // One handler is used for every transition. It is built with the graph builder
                // (this inside the create block) and the use case, and its onTransition is where
                // UiActions are turned into calls on this class.
                onTransition(TransitionEffectHandler(this, this@BiometricScannerUseCase)::onTransition)
            }
}
