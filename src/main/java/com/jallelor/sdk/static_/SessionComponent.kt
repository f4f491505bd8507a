/*
 * Builds one session's object graph from an app-level context host, a streaming URL, a token,
 * client options and internal options. Almost every collaborator gets read-only or mutable views
 * of flows held by the single ScanState, and these flows are how the camera, encoder, streamer,
 * scanners and UI observer exchange data. Construction builds the scanner component, sensor
 * sampler, motion recorder and telemetry right away. It then creates a state monitor and publishes
 * the observer to InternalRoot. The camera, encoder, streamer, container and use case are built
 * only when sessionHandle is first read.
 */
package com.jallelor.sdk.static_

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Sensor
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

    /**
     * orientationLauncher reads this once, when it is built; an assignment made after that does
     * not reach the launcher.
     */
    private var surfaceTexture: SurfaceTexture? = null

    /**
     * appComponent.context calls getContext() on the host, so with AppComponentImpl this is the
     * Context that was passed to it.
     */
    val context: Context by lazy { appComponent.context }

    /**
     * One ScanState per session, starting in Connecting; every flow handed to a collaborator in
     * this class comes from this instance.
     */
    val scanState: ScanState by lazy {
        ScanState(MutableStateFlow<JalleLorState>(JalleLorState.Connecting))
    }

    /**
     * Fetched once from the DeviceProfiles singleton on first read and then cached for this
     * session; the camera and the lighting detector receive the same profile.
     */
    val deviceProfile: SessionInfo by lazy {
        DeviceProfiles.getInstance().getProfile()
    }

    /**
     * Reading scanUseCase here builds the controller and everything it takes, including encoder,
     * camera, streamer and signer.
     */
    val sessionHandle: SessionHandle by lazy {
        // Gives callers a read-only StateFlow of the session state alongside the token.
        SessionHandle(
            token,
            scanState.currentState.asStateFlow(),
            scanUseCase
        )
    }

    private val orientationLauncher: Launcher by lazy {
        OrientationActivityLauncher(context, sessionOptions, surfaceTexture)
    }

    /**
     * Receives cameraActions and rendererTexture read-only and the other camera flows as mutable
     * ones, including lightingActions, which LightingDetectorImpl reads as a shared flow.
     */
    private val camera: CameraController by lazy {
        CameraController(
            context,
            scanState.cameraInfo,
            scanState.cameraPreviewSize,
            scanState.cameraActions.asSharedFlow(),
            scanState.cameraEvents,
            scanState.cameraFrames,
            scanState.cameraFPS,
            scanState.cameraSDK,
            scanState.rendererTexture.asSharedFlow(),
            scanState.lightingActions,
            sessionOptions.captureOptions,
            deviceProfile
        )
    }

    /**
     * Reads camera info, preview size, encoder config and encoderActions read-only, and receives
     * encoderType, events, frames and average time as mutable flows.
     */
    private val encoder: Encoder by lazy {
        EncoderImpl(
            context,
            scanState.cameraInfo.asStateFlow(),
            scanState.cameraPreviewSize.asStateFlow(),
            scanState.encoderConfig.asStateFlow(),
            scanState.encoderType,
            scanState.encoderActions.asSharedFlow(),
            scanState.encoderEvents,
            scanState.encoderFrames,
            scanState.encoderAverageTime
        )
    }

    // Scanner component

    private val scannerComponent = ScannerComponentImpl(this)

    /**
     * scannerComponent, created just above with this, is handed in here so the container can ask
     * it for the current scanner; the container also gets the claim and camera info flows that
     * scanners are built from.
     */
    private val scannerContainer: ScannerContainer by lazy {
        ScannerContainerImpl(
            context,
            scannerComponent,
            sessionOptions.uiOptions,
            scanState.claimResponse.asStateFlow(),
            scanState.cameraInfo.asStateFlow(),
            scanState.cameraFrames.asSharedFlow(),
            scanState.scannerEvents
        )
    }

    /**
     * Built eagerly, so constructing the session already forces context and scanState. It receives
     * sensorEvents and sensorsAvailable as mutable flows.
     */
    private val sensorSource: SensorSource = SensorSampler(
        context,
        scanState.sensorEvents,
        scanState.sensorsAvailable,
        // Android sensor types: accelerometer, linear acceleration, gyroscope, gravity, rotation vector
        SensorTypes(setOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY, Sensor.TYPE_ROTATION_VECTOR)),
        scanState.sensorsSamplingPeriodUs
    )

    /**
     * Reads the sensorEvents that sensorSource receives as a mutable flow, with the same sampling
     * period. It is public because ScannerComponentImpl passes it to LAScannerImpl, and
     * scanUseCase receives it too.
     */
    val motionRecorder: MotionRecorder = SensorSamplerImpl(
        sensorSource,
        scanState.sensorEvents.asSharedFlow(),
        scanState.sensorsSamplingPeriodUs
    )

    /**
     * Built eagerly from read-only views of camera FPS, renderer FPS, encoder average time and
     * face detector FPS, and handed only to the streamer.
     */
    private val telemetry: FpsTelemetry = FpsTelemetry(
        scanState.cameraFPS.asStateFlow(),
        scanState.rendererFPS.asStateFlow(),
        scanState.encoderAverageTime.asStateFlow(),
        scanState.faceDetectorFPS.asStateFlow()
    )

    /**
     * Takes the streaming URL and token, and shares frameCount with both scanner types.
     */
    private val streamer: Streamer by lazy {
        StreamerImpl(
            context,
            streamingUrl,
            token,
            sessionOptions.networkOptions,
            scanState.streamerActions.asSharedFlow(),
            scanState.streamerEvents,
            scanState.frameCount,
            telemetry
        )
    }

    /**
     * keyStore yields a new instance on every read, so this signer and scanUseCase each get
     * their own.
     */
    private val assuranceSource: AssuranceSource by lazy {
        // sensorsAvailable is the flow that sensorSource receives as a mutable one, so this source
        // sees which sensors the sampler reported.
        SessionAssurance(
            token,
            sessionOptions,
            deviceProfile,
            scanState.sensorsAvailable.asStateFlow(),
            keyStore,
            internalOptions
        )
    }

    /**
     * Building this forces camera, encoder, scannerContainer, streamer, assuranceSource and
     * orientationLauncher, and reads keyStore once more for a separate signer.
     */
    private val scanUseCase: ScanUseCase by lazy {
        BiometricScannerUseCase(
            context,
            scanState,
            token,
            camera,
            encoder,
            keyStore,
            scannerContainer,
            streamer,
            assuranceSource,
            orientationLauncher,
            motionRecorder
        )
    }

    /**
     * Receives the view actions, progress and flash flows read-only and the renderer, orientation,
     * crop and view-event flows as mutable ones; the camera, the scanners and the state monitor
     * read those same renderer and orientation flows.
     */
    private val observer: SessionObserver by lazy {
        ScannerFlows(
            sessionOptions.uiOptions,
            scanState.rendererTexture,
            scanState.cameraInfo.asStateFlow(),
            scanState.cameraPreviewSize.asStateFlow(),
            scanState.rendererHeight,
            scanState.claimResponse.asStateFlow(),
            scanState.displayOrientation,
            scanState.relativeOrientation,
            scanState.rendererFPS,
            scanState.rendererDisplay,
            scanState.cropRectLA,
            scanState.gpaViewState.asStateFlow(),
            scanState.laViewState.asStateFlow(),
            scanState.gpaViewEvents,
            scanState.gpaViewActions.asSharedFlow(),
            scanState.gpaViewFlashWithColor.asSharedFlow(),
            scanState.laViewActions.asSharedFlow(),
            scanState.laProcessProgress.asSharedFlow(),
            scanState.viewActions.asSharedFlow(),
            scanState.viewEvents,
            scanState.debugReport.asStateFlow()
        )
    }

    /**
     * Not cached. Every read goes to appComponent.keyStore, which builds a fresh KeyStoreSigner in
     * AppComponentImpl.
     */
    val keyStore: KeyStore
        get() = appComponent.keyStore

    /**
     * Runs after every property initializer above, so sensorSource, motionRecorder and
     * telemetry already exist here.
     */
    init {
        // The instance is not kept
        SessionStateMonitor(
            context,
            scanState.cameraInfo.asStateFlow(),
            scanState.cameraPreviewSize.asStateFlow(),
            scanState.encoderType.asStateFlow(),
            scanState.cameraSDK.asStateFlow(),
            scanState.cameraFPS.asStateFlow(),
            scanState.rendererFPS.asStateFlow(),
            scanState.encoderAverageTime.asStateFlow(),
            scanState.faceDetectorFPS.asStateFlow(),
            scanState.rendererDisplay.asStateFlow(),
            scanState.faceDetectorType.asStateFlow(),
            scanState.lightingDebug.asSharedFlow(),
            scanState.faceFeatures.asSharedFlow(),
            scanState.debugReport
        )
        // Reading observer forces its lazy construction during session setup rather than on
        // first use.
        InternalRoot.observer = observer
    }
}
