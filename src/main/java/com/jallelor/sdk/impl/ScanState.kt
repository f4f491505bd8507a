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
import com.jallelor.sdk.scanner.SensorEvent2
import com.jallelor.sdk.scanner.SensorTypes
import com.jallelor.sdk.streamer.StreamerAction
import com.jallelor.sdk.streamer.StreamerEvent
import kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * StateFlows here keep the latest value, and SharedFlows carry one-off events.
 */
class ScanState(override val currentState: MutableStateFlow<JalleLorState>) : StateHolder {
    override val progressState = MutableStateFlow<Claim?>(null)
    override val previewState = MutableStateFlow<CameraConfig?>(null)
    override val cameraState = MutableStateFlow<CameraInfo?>(null)
    /**
     * This is declared as a StateFlow, so it always replays the latest selfie to new collectors
     * and ignores one equal to the current one.
     */
    override val livenessEvents = MutableStateFlow<Bitmap?>(null)
    override val faceState = MutableStateFlow<Size?>(null)
    val orientationState = MutableStateFlow<Size?>(null)
    /**
     * These four start non-null with the same preset Summary: camera FPS, renderer FPS, encode
     * time and face detector FPS.
     */
    override val lightingState = MutableStateFlow(Summary(20.0, 20.0, 20.0, 0))
    override val tokenState = MutableStateFlow<String?>(null)
    override val permissionState = MutableStateFlow<EncoderConfig?>(null)
    override val flashEvents = MutableStateFlow<CropRequest?>(null)
    override val streamResults = MutableStateFlow<Int?>(null)
    override val brightnessState = MutableStateFlow(Summary(20.0, 20.0, 20.0, 0))
    val poseState = MutableStateFlow<Orientation?>(null)
    val distanceState = MutableStateFlow<Orientation?>(null)
    val uploadState = MutableStateFlow<FaceEvent?>(null)
    override val faceBoundsState = MutableStateFlow(Summary(20.0, 20.0, 20.0, 0))
    override val detectorState = MutableStateFlow(Summary(20.0, 20.0, 20.0, 0))
    val connectionState = MutableStateFlow<FaceEvent?>(null)
    override val detectorConfigState = MutableStateFlow("")
    override val exposureState = MutableStateFlow("")
    /** The sensor sampling period in µs; 0 keeps the sensors off. */
    override val sensorErrors = MutableStateFlow(0L)
    /**
     * With extra buffer and DROP_OLDEST, emit never suspends and tryEmit always succeeds. A slow
     * collector loses the oldest values instead. With no collectors and no replay, emissions are
     * not kept at all.
     */
    override val scanEvents = MutableSharedFlow<CameraFrame?>(extraBufferCapacity = 1, onBufferOverflow = DROP_OLDEST)
    override val uiEvents = MutableSharedFlow<SurfaceTexture?>(extraBufferCapacity = 1, onBufferOverflow = DROP_OLDEST)
    val instructionEvents = MutableSharedFlow<Size?>(extraBufferCapacity = 1, onBufferOverflow = DROP_OLDEST)
    override val frameEvents = MutableSharedFlow<LightingEvent>(extraBufferCapacity = 10, onBufferOverflow = DROP_OLDEST)
    /**
     * The larger buffers (10 or 36) hold more pending events for a slow collector before the
     * oldest are dropped.
     */
    override val cameraEvents = MutableSharedFlow<EncoderEvent>(extraBufferCapacity = 36, onBufferOverflow = DROP_OLDEST)
    override val containerEvents = MutableSharedFlow<Command>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    override val focusEvents = MutableSharedFlow<EncodedFrameEvent?>(extraBufferCapacity = 36, onBufferOverflow = DROP_OLDEST)
    override val motionEvents = MutableSharedFlow<SensorEvent2>(extraBufferCapacity = 36, onBufferOverflow = DROP_OLDEST)
    override val encodedFrames = MutableSharedFlow<ClientEvent>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    override val cameraErrors = MutableSharedFlow<EncoderState>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    val failureEvents = MutableSharedFlow<ScanProgress>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    override val streamErrors = MutableSharedFlow<StreamerEvent>(extraBufferCapacity = 10, onBufferOverflow = DROP_OLDEST)
    val retryEvents = MutableSharedFlow<String>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    override val scanResults = MutableSharedFlow<ScannerEvent>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    override val successEvents = MutableSharedFlow<ScannerEvent>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    override val completionEvents = MutableSharedFlow<ViewEvent>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    val feedbackEvents = MutableSharedFlow<GpaViewEvent>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    val warningEvents = MutableSharedFlow<ScannerEvent>(extraBufferCapacity = 10, onBufferOverflow = DROP_OLDEST)
    val cancelEvents = MutableSharedFlow<GpaViewAction>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    val errorEvents = MutableSharedFlow<FlashColor>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    val abortEvents = MutableSharedFlow<FaceFeature?>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    /**
     * This is the only flow with replay, so the streamer, which subscribes while the session is
     * built, still gets the first actions if they come before it.
     */
    override val streamEvents = MutableSharedFlow<StreamerAction>(replay = 3, extraBufferCapacity = 36)
    override val sensorState = MutableStateFlow(SensorTypes(emptySet()))

    /**
     * Only these three flows are cleared, and every other field keeps its value across a reset.
     * The null events reach only collectors that are already subscribed.
     */
    override fun release() {
        scanEvents.tryEmit(null)
        focusEvents.tryEmit(null)
        // On a StateFlow, tryEmit just sets the value, so it always succeeds.
        previewState.tryEmit(null)
    }
}
