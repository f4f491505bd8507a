package com.jallelor.sdk.static_

import android.content.Context
import android.graphics.SurfaceTexture
import ce.s0_2
import cf.e_2
import cf.i0_2
import com.jallelor.sdk.JalleLorState
import com.jallelor.sdk.host.ContextHost
import com.jallelor.sdk.core.InternalOptions
import com.jallelor.sdk.telemetry.SessionStateRegistry
import com.jallelor.sdk.telemetry.SessionStateSnapshot
import com.jallelor.sdk.scanner.CameraController
import com.jallelor.sdk.if_.Encoder
import com.jallelor.sdk.if_.KeyStore
import com.jallelor.sdk.if_.MotionRecorder
import com.jallelor.sdk.if_.OrientationLauncher
import com.jallelor.sdk.if_.ScanCoordinator
import com.jallelor.sdk.if_.SensorSource
import com.jallelor.sdk.if_.SessionController
import com.jallelor.sdk.if_.SessionEvents
import com.jallelor.sdk.if_.SessionStateReporter
import com.jallelor.sdk.if_.Streamer
import com.jallelor.sdk.public_.DeviceProfiles
import com.jallelor.sdk.public_.SessionInfo
import com.jallelor.sdk.scanner.CameraControllerImpl
import com.jallelor.sdk.scanner.ClientOptions
import com.jallelor.sdk.scanner.EncoderImpl
import com.jallelor.sdk.scanner.MotionRecorderImpl
import com.jallelor.sdk.scanner.RequestSignerImpl
import com.jallelor.sdk.scanner.ScanCoordinatorImpl
import com.jallelor.sdk.scanner.SensorSampler
import com.jallelor.sdk.scanner.SensorTypes
import com.jallelor.sdk.scanner.SessionEventsImpl
import com.jallelor.sdk.scanner.SessionHandle
import com.jallelor.sdk.scanner.SessionStateMonitor
import com.jallelor.sdk.scanner.SessionStateReporterImpl
import com.jallelor.sdk.scanner.StreamerImpl
import com.jallelor.sdk.ui.OrientationActivityLauncher
import com.jallelor.sdk.scanner2.SessionControllerImpl
import com.jallelor.sdk.try_.RequestSigner

/**
 * Wires one session's collaborators around a shared SessionEventsImpl. Lazy properties use
 * Kotlin's default synchronized lazy, so each is built at most once even when first read from
 * several threads. Non-lazy properties and the init block run in declaration order during
 * construction.
 */
class SessionComponent(
    private val appComponent: ContextHost,
    private val streamingUrl: String,
    private val token: String,
    val sessionOptions: ClientOptions,
    private val internalOptions: InternalOptions
) {

    private var surfaceTexture: SurfaceTexture? = null

    val context: Context by lazy { appComponent.context }

    /**
     * This is the single event hub that every collaborator below is built from, and its starting
     * state is Connecting. It is lazy, but the eager sensorSource forces it during construction.
     */
    val connectingState: SessionEvents by lazy {
        SessionEventsImpl(i0_2.a(JalleLorState.Connecting))
    }

    val deviceProfile: SessionInfo by lazy {
        DeviceProfiles.getInstance().getProfile()
    }

    /**
     * Reading sessionLayout here builds the controller and everything it takes, including encoder,
     * camera, streamer and signer.
     */
    val sessionInfo: SessionHandle by lazy {
        SessionHandle(
            token,
            e_2.b(connectingState.currentState),
            sessionLayout
        )
    }

    private val orientationLauncher: OrientationLauncher by lazy {
        OrientationActivityLauncher(context, sessionOptions, surfaceTexture)
    }

    private val encoder: Encoder by lazy {
        EncoderImpl(
            context,
            connectingState.cameraState,
            connectingState.faceState,
            e_2.a(connectingState.frameEvents),
            connectingState.encodedFrames,
            connectingState.scanEvents,
            connectingState.lightingState,
            connectingState.previewState,
            e_2.a(connectingState.uiEvents),
            connectingState.containerEvents,
            sessionOptions.captureOptions,
            deviceProfile
        )
    }

    private val cameraController: CameraController by lazy {
        CameraControllerImpl(
            context,
            e_2.b(connectingState.cameraState),
            e_2.b(connectingState.faceState),
            e_2.b(connectingState.permissionState),
            connectingState.exposureState,
            e_2.a(connectingState.cameraEvents),
            connectingState.cameraErrors,
            connectingState.focusEvents,
            connectingState.faceBoundsState
        )
    }

    // Scanner component

    private val scannerComponent = ScannerComponentImpl(this)

    private val scanCoordinator: ScanCoordinator by lazy {
        ScanCoordinatorImpl(
            context,
            scannerComponent,
            sessionOptions.uiOptions,
            e_2.b(connectingState.progressState),
            e_2.b(connectingState.cameraState),
            e_2.a(connectingState.scanEvents),
            connectingState.scanResults
        )
    }

    /**
     * Built eagerly, so sensor setup happens at construction rather than on first use. It must
     * stay declared above motionRecorder, which reads it while initializing.
     */
    private val sensorSource: SensorSource = SensorSampler(
        context,
        connectingState.motionEvents,
        connectingState.sensorState,
        // Android sensor types: accelerometer, linear acceleration, gyroscope, gravity, rotation vector
        SensorTypes(s0_2.g(1, 10, 4, 9, 11)),
        connectingState.sensorErrors
    )

    /**
     * ScannerComponentImpl reads this when it builds a LivenessScanner. That only happens after
     * construction, so the field is set by then.
     */
    val motionRecorder: MotionRecorder = MotionRecorderImpl(
        sensorSource,
        e_2.a(connectingState.motionEvents),
        connectingState.sensorErrors
    )

    /**
     * Eager and declared ahead of streamer, which reads it when first built.
     */
    private val stateSnapshot: SessionStateSnapshot = SessionStateSnapshot(
        e_2.b(connectingState.lightingState),
        e_2.b(connectingState.brightnessState),
        e_2.b(connectingState.faceBoundsState),
        e_2.b(connectingState.detectorState)
    )

    private val streamer: Streamer by lazy {
        StreamerImpl(
            context,
            streamingUrl,
            token,
            sessionOptions.networkOptions,
            e_2.a(connectingState.streamEvents),
            connectingState.streamErrors,
            connectingState.streamResults,
            stateSnapshot
        )
    }

    /**
     * keyStore yields a new instance on every read, so this signer and sessionLayout each get
     * their own.
     */
    private val requestSigner: RequestSigner by lazy {
        RequestSignerImpl(
            token,
            sessionOptions,
            deviceProfile,
            e_2.b(connectingState.sensorState),
            keyStore,
            internalOptions
        )
    }

    private val sessionLayout: SessionController by lazy {
        SessionControllerImpl(
            context,
            connectingState,
            token,
            encoder,
            cameraController,
            keyStore,
            scanCoordinator,
            streamer,
            requestSigner,
            orientationLauncher,
            motionRecorder
        )
    }

    private val stateReporter: SessionStateReporter by lazy {
        SessionStateReporterImpl(
            sessionOptions.uiOptions,
            connectingState.uiEvents,
            e_2.b(connectingState.cameraState),
            e_2.b(connectingState.faceState),
            connectingState.instructionEvents,
            e_2.b(connectingState.progressState),
            connectingState.poseState,
            connectingState.distanceState,
            connectingState.brightnessState,
            connectingState.orientationState,
            connectingState.flashEvents,
            e_2.b(connectingState.connectionState),
            e_2.b(connectingState.uploadState),
            connectingState.feedbackEvents,
            e_2.a(connectingState.cancelEvents),
            e_2.a(connectingState.errorEvents),
            e_2.a(connectingState.warningEvents),
            e_2.a(connectingState.failureEvents),
            e_2.a(connectingState.successEvents),
            connectingState.completionEvents,
            e_2.b(connectingState.tokenState)
        )
    }

    /**
     * Not cached. Every read goes to appComponent.session, which builds a fresh KeyStoreSigner in
     * AppComponentImpl.
     */
    val keyStore: KeyStore
        get() = appComponent.session

    /**
     * Runs after every property initializer above, so sensorSource, motionRecorder and
     * stateSnapshot already exist here.
     */
    init {
        // The instance is not kept
        SessionStateMonitor(
            context,
            e_2.b(connectingState.cameraState),
            e_2.b(connectingState.faceState),
            e_2.b(connectingState.exposureState),
            e_2.b(connectingState.previewState),
            e_2.b(connectingState.lightingState),
            e_2.b(connectingState.brightnessState),
            e_2.b(connectingState.faceBoundsState),
            e_2.b(connectingState.detectorState),
            e_2.b(connectingState.orientationState),
            e_2.b(connectingState.detectorConfigState),
            e_2.a(connectingState.retryEvents),
            e_2.a(connectingState.abortEvents),
            connectingState.tokenState
        )
        // Reading stateReporter forces its lazy construction during session setup rather than on
        // first use.
        SessionStateRegistry.register(stateReporter)
    }
}
