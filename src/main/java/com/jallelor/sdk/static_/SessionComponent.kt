package com.jallelor.sdk.static_

import android.content.Context
import android.graphics.SurfaceTexture
import com.jallelor.sdk.JalleLorState
import com.jallelor.sdk.host.ContextHost
import com.jallelor.sdk.core.InternalOptions
import com.jallelor.sdk.telemetry.InternalRoot
import com.jallelor.sdk.telemetry.FpsTelemetry
import com.jallelor.sdk.scanner.CameraController
import com.jallelor.sdk.encoder.Encoder
import com.jallelor.sdk.contract.KeyStore
import com.jallelor.sdk.hardware.SensorSampler as MotionRecorder
import com.jallelor.sdk.launcher.Launcher
import com.jallelor.sdk.session.ScannerContainer
import com.jallelor.sdk.sensors.SensorSource
import com.jallelor.sdk.components.ScanUseCase
import com.jallelor.sdk.impl.ScanState
import com.jallelor.sdk.session.SessionObserver
import com.jallelor.sdk.streamer.Streamer
import com.jallelor.sdk.public_.DeviceProfiles
import com.jallelor.sdk.public_.SessionInfo
import com.jallelor.sdk.scanner.ClientOptions
import com.jallelor.sdk.scanner.EncoderImpl
import com.jallelor.sdk.scanner.SensorSamplerImpl
import com.jallelor.sdk.scanner.SessionAssurance
import com.jallelor.sdk.scanner.ScannerContainerImpl
import com.jallelor.sdk.scanner.SensorSampler
import com.jallelor.sdk.scanner.SensorTypes
import com.jallelor.sdk.scanner.ScannerFlows
import com.jallelor.sdk.scanner.SessionHandle
import com.jallelor.sdk.scanner.SessionStateMonitor
import com.jallelor.sdk.scanner.StreamerImpl
import com.jallelor.sdk.ui.OrientationActivityLauncher
import com.jallelor.sdk.scanner2.BiometricScannerUseCase
import com.jallelor.sdk.result.AssuranceSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Wires one session's collaborators around a shared ScanState. Lazy properties use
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
    val connectingState: ScanState by lazy {
        ScanState(MutableStateFlow<JalleLorState>(JalleLorState.Connecting))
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
            connectingState.currentState.asStateFlow(),
            sessionLayout
        )
    }

    private val orientationLauncher: Launcher by lazy {
        OrientationActivityLauncher(context, sessionOptions, surfaceTexture)
    }

    private val encoder: CameraController by lazy {
        CameraController(
            context,
            connectingState.cameraState,
            connectingState.faceState,
            connectingState.frameEvents.asSharedFlow(),
            connectingState.encodedFrames,
            connectingState.scanEvents,
            connectingState.lightingState,
            connectingState.previewState,
            connectingState.uiEvents.asSharedFlow(),
            connectingState.containerEvents,
            sessionOptions.captureOptions,
            deviceProfile
        )
    }

    private val cameraController: Encoder by lazy {
        EncoderImpl(
            context,
            connectingState.cameraState.asStateFlow(),
            connectingState.faceState.asStateFlow(),
            connectingState.permissionState.asStateFlow(),
            connectingState.exposureState,
            connectingState.cameraEvents.asSharedFlow(),
            connectingState.cameraErrors,
            connectingState.focusEvents,
            connectingState.faceBoundsState
        )
    }

    // Scanner component

    private val scannerComponent = ScannerComponentImpl(this)

    private val scanCoordinator: ScannerContainer by lazy {
        ScannerContainerImpl(
            context,
            scannerComponent,
            sessionOptions.uiOptions,
            connectingState.progressState.asStateFlow(),
            connectingState.cameraState.asStateFlow(),
            connectingState.scanEvents.asSharedFlow(),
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
        SensorTypes(setOf(1, 10, 4, 9, 11)),
        connectingState.sensorErrors
    )

    /**
     * ScannerComponentImpl reads this when it builds a LivenessScanner. That only happens after
     * construction, so the field is set by then.
     */
    val motionRecorder: MotionRecorder = SensorSamplerImpl(
        sensorSource,
        connectingState.motionEvents.asSharedFlow(),
        connectingState.sensorErrors
    )

    /**
     * Eager and declared ahead of streamer, which reads it when first built.
     */
    private val stateSnapshot: FpsTelemetry = FpsTelemetry(
        connectingState.lightingState.asStateFlow(),
        connectingState.brightnessState.asStateFlow(),
        connectingState.faceBoundsState.asStateFlow(),
        connectingState.detectorState.asStateFlow()
    )

    private val streamer: Streamer by lazy {
        StreamerImpl(
            context,
            streamingUrl,
            token,
            sessionOptions.networkOptions,
            connectingState.streamEvents.asSharedFlow(),
            connectingState.streamErrors,
            connectingState.streamResults,
            stateSnapshot
        )
    }

    /**
     * keyStore yields a new instance on every read, so this signer and sessionLayout each get
     * their own.
     */
    private val requestSigner: AssuranceSource by lazy {
        SessionAssurance(
            token,
            sessionOptions,
            deviceProfile,
            connectingState.sensorState.asStateFlow(),
            keyStore,
            internalOptions
        )
    }

    private val sessionLayout: ScanUseCase by lazy {
        BiometricScannerUseCase(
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

    private val stateReporter: SessionObserver by lazy {
        ScannerFlows(
            sessionOptions.uiOptions,
            connectingState.uiEvents,
            connectingState.cameraState.asStateFlow(),
            connectingState.faceState.asStateFlow(),
            connectingState.instructionEvents,
            connectingState.progressState.asStateFlow(),
            connectingState.poseState,
            connectingState.distanceState,
            connectingState.brightnessState,
            connectingState.orientationState,
            connectingState.flashEvents,
            connectingState.connectionState.asStateFlow(),
            connectingState.uploadState.asStateFlow(),
            connectingState.feedbackEvents,
            connectingState.cancelEvents.asSharedFlow(),
            connectingState.errorEvents.asSharedFlow(),
            connectingState.warningEvents.asSharedFlow(),
            connectingState.failureEvents.asSharedFlow(),
            connectingState.successEvents.asSharedFlow(),
            connectingState.completionEvents,
            connectingState.tokenState.asStateFlow()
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
            connectingState.cameraState.asStateFlow(),
            connectingState.faceState.asStateFlow(),
            connectingState.exposureState.asStateFlow(),
            connectingState.previewState.asStateFlow(),
            connectingState.lightingState.asStateFlow(),
            connectingState.brightnessState.asStateFlow(),
            connectingState.faceBoundsState.asStateFlow(),
            connectingState.detectorState.asStateFlow(),
            connectingState.orientationState.asStateFlow(),
            connectingState.detectorConfigState.asStateFlow(),
            connectingState.retryEvents.asSharedFlow(),
            connectingState.abortEvents.asSharedFlow(),
            connectingState.tokenState
        )
        // Reading stateReporter forces its lazy construction during session setup rather than on
        // first use.
        InternalRoot.observer = stateReporter
    }
}
