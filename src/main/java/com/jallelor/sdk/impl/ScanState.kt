/*
 * Gathers the streams that one scan session shares into a single object, which components use
 * through StateHolder. The MutableStateFlows keep the latest setting or measurement, start at
 * null, an empty string, zero or a preset Summary, and skip an update equal to the current value.
 * The MutableSharedFlows carry events and frames, buffering a few items for slow collectors and
 * dropping the oldest on overflow. release pushes nulls into the two frame streams and the camera
 * config.
 */
package com.jallelor.sdk.impl

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.util.Size
import com.jallelor.sdk.JalleLorState
import com.jallelor.sdk.camera.CameraFrame
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.cameray.CameraConfig
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.capture.client.ClientEvent
import com.jallelor.sdk.claim.Claim
import com.jallelor.sdk.codec.EncoderConfig
import com.jallelor.sdk.core.Command
import com.jallelor.sdk.core.FlashColor
import com.jallelor.sdk.core.GpaViewAction
import com.jallelor.sdk.core.GpaViewEvent
import com.jallelor.sdk.core.LightingEvent
import com.jallelor.sdk.core.StateHolder
import com.jallelor.sdk.encoder.EncodedFrameEvent
import com.jallelor.sdk.encoder.EncoderEvent
import com.jallelor.sdk.encoder.EncoderState
import com.jallelor.sdk.encoder.stats.Summary
import com.jallelor.sdk.events.ScannerEvent
import com.jallelor.sdk.events.ViewEvent
import com.jallelor.sdk.face.FaceEvent
import com.jallelor.sdk.face.model.FaceFeature
import com.jallelor.sdk.pipeline.CropRequest
import com.jallelor.sdk.pipeline.ScanProgress
import com.jallelor.sdk.scanner.SensorReading
import com.jallelor.sdk.scanner.SensorTypes
import com.jallelor.sdk.streamer.StreamerAction
import com.jallelor.sdk.streamer.StreamerEvent
import kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The state flow is passed in rather than created here, so the caller that builds this holder can
 * share it with other parts.
 */
class ScanState(override val currentState: MutableStateFlow<JalleLorState>) : StateHolder {
    override val claimResponse = MutableStateFlow<Claim?>(null)
    /**
     * Also set back to null by release; collectors that filter out null then receive nothing
     * further.
     */
    override val cameraSDK = MutableStateFlow<CameraConfig?>(null)
    override val cameraInfo = MutableStateFlow<CameraInfo?>(null)
    /**
     * This is declared as a StateFlow, so it always replays the latest selfie to new collectors
     * and ignores one equal to the current one.
     */
    override val selfieBitmap = MutableStateFlow<Bitmap?>(null)
    override val cameraPreviewSize = MutableStateFlow<Size?>(null)
    val rendererDisplay = MutableStateFlow<Size?>(null)
    /**
     * These four start non-null with the same preset Summary: camera FPS, renderer FPS, encode
     * time and face detector FPS.
     */
    override val cameraFPS = MutableStateFlow(Summary(20.0, 20.0, 20.0, 0))
    override val debugReport = MutableStateFlow<String?>(null)
    override val encoderConfig = MutableStateFlow<EncoderConfig?>(null)
    override val cropRectLA = MutableStateFlow<CropRequest?>(null)
    override val frameCount = MutableStateFlow<Int?>(null)
    override val rendererFPS = MutableStateFlow(Summary(20.0, 20.0, 20.0, 0))
    val displayOrientation = MutableStateFlow<Orientation?>(null)
    val relativeOrientation = MutableStateFlow<Orientation?>(null)
    val laViewState = MutableStateFlow<FaceEvent?>(null)
    override val encoderAverageTime = MutableStateFlow(Summary(20.0, 20.0, 20.0, 0))
    override val faceDetectorFPS = MutableStateFlow(Summary(20.0, 20.0, 20.0, 0))
    val gpaViewState = MutableStateFlow<FaceEvent?>(null)
    /**
     * Starts as an empty string; because a StateFlow compares values, assigning an empty string
     * again emits nothing.
     */
    override val faceDetectorType = MutableStateFlow("")
    override val encoderType = MutableStateFlow("")
    /** The sensor sampling period in µs; 0 keeps the sensors off. */
    override val sensorsSamplingPeriodUs = MutableStateFlow(0L)
    /**
     * Capacity 1 with DROP_OLDEST means a new frame replaces one not yet delivered, so a slow
     * collector gets the newest frame rather than a backlog, and tryEmit never fails. The type is
     * nullable so release can send null.
     */
    override val cameraFrames = MutableSharedFlow<CameraFrame?>(extraBufferCapacity = 1, onBufferOverflow = DROP_OLDEST)
    override val rendererTexture = MutableSharedFlow<SurfaceTexture?>(extraBufferCapacity = 1, onBufferOverflow = DROP_OLDEST)
    val rendererHeight = MutableSharedFlow<Size?>(extraBufferCapacity = 1, onBufferOverflow = DROP_OLDEST)
    /**
     * With replay 0, an event emitted while nothing collects is lost; up to 10 wait for a slow
     * collector before the oldest is dropped.
     */
    override val cameraActions = MutableSharedFlow<LightingEvent>(extraBufferCapacity = 10, onBufferOverflow = DROP_OLDEST)
    /**
     * Encoder actions, encoded frames and sensor readings each get 36 slots, the largest buffers
     * among the dropping flows.
     */
    override val encoderActions = MutableSharedFlow<EncoderEvent>(extraBufferCapacity = 36, onBufferOverflow = DROP_OLDEST)
    /**
     * Three slots: if four commands, say Settings, FaceScale, Running, Settings, are emitted
     * before the collector takes any, the first Settings is dropped.
     */
    override val lightingActions = MutableSharedFlow<Command>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    override val encoderFrames = MutableSharedFlow<EncodedFrameEvent?>(extraBufferCapacity = 36, onBufferOverflow = DROP_OLDEST)
    override val sensorEvents = MutableSharedFlow<SensorReading>(extraBufferCapacity = 36, onBufferOverflow = DROP_OLDEST)
    override val cameraEvents = MutableSharedFlow<ClientEvent>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    override val encoderEvents = MutableSharedFlow<EncoderState>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    val laProcessProgress = MutableSharedFlow<ScanProgress>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    override val streamerEvents = MutableSharedFlow<StreamerEvent>(extraBufferCapacity = 10, onBufferOverflow = DROP_OLDEST)
    val lightingDebug = MutableSharedFlow<String>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    override val scannerEvents = MutableSharedFlow<ScannerEvent>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    /**
     * Carries the same ScannerEvent type as scannerEvents and laViewActions but is a separate
     * stream, so an event on one does not appear on the others.
     */
    override val viewActions = MutableSharedFlow<ScannerEvent>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    override val viewEvents = MutableSharedFlow<ViewEvent>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    val gpaViewEvents = MutableSharedFlow<GpaViewEvent>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    val laViewActions = MutableSharedFlow<ScannerEvent>(extraBufferCapacity = 10, onBufferOverflow = DROP_OLDEST)
    val gpaViewActions = MutableSharedFlow<GpaViewAction>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    val gpaViewFlashWithColor = MutableSharedFlow<FlashColor>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    val faceFeatures = MutableSharedFlow<FaceFeature?>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    /**
     * This is the only flow with replay, so the streamer, which subscribes while the session is
     * built, still gets the first actions if they come before it.
     */
    override val streamerActions = MutableSharedFlow<StreamerAction>(replay = 3, extraBufferCapacity = 36)
    /**
     * Starts as an empty set, so readers see no sensor types until it is replaced.
     */
    override val sensorsAvailable = MutableStateFlow(SensorTypes(emptySet()))

    /**
     * Only these three streams are reset; the other flows keep their last values and buffers.
     */
    override fun release() {
        // The frame streams have no replay, so the null reaches only collectors subscribed right
        // now.
        cameraFrames.tryEmit(null)
        encoderFrames.tryEmit(null)
        // As a StateFlow, cameraSDK keeps null as its value, so collectors that start later also
        // see it.
        cameraSDK.tryEmit(null)
    }
}
