package com.jallelor.sdk.core

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.util.Size
import com.jallelor.sdk.JalleLorState
import com.jallelor.sdk.camera.CameraFrame
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.cameray.CameraConfig
import com.jallelor.sdk.capture.client.ClientEvent
import com.jallelor.sdk.claim.Claim
import com.jallelor.sdk.codec.EncoderConfig
import com.jallelor.sdk.encoder.EncodedFrameEvent
import com.jallelor.sdk.encoder.EncoderEvent
import com.jallelor.sdk.encoder.EncoderState
import com.jallelor.sdk.encoder.stats.Summary
import com.jallelor.sdk.events.ScannerEvent
import com.jallelor.sdk.events.ViewEvent
import com.jallelor.sdk.pipeline.CropRequest
import com.jallelor.sdk.scanner.SensorEvent2
import com.jallelor.sdk.scanner.SensorTypes
import com.jallelor.sdk.streamer.StreamerAction
import com.jallelor.sdk.streamer.StreamerEvent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/** The session's event hub: the flows its camera, encoder, streamer and use case meet on. */
interface StateHolder {
    val currentState: MutableStateFlow<JalleLorState>
    /** The server's claim. */
    val progressState: MutableStateFlow<Claim?>
    val cameraState: MutableStateFlow<CameraInfo?>
    /** The camera's preview size, once it runs. */
    val faceState: MutableStateFlow<Size?>
    val permissionState: MutableStateFlow<EncoderConfig?>
    /** The encoder type in use. */
    val exposureState: MutableStateFlow<String>
    val previewState: MutableStateFlow<CameraConfig?>
    /** Camera actions: focus, exposure lock. */
    val frameEvents: MutableSharedFlow<LightingEvent>
    val containerEvents: MutableSharedFlow<Command>
    /** The preview texture; null stops the camera. */
    val uiEvents: MutableSharedFlow<SurfaceTexture?>
    /** Camera errors and face rects. */
    val encodedFrames: MutableSharedFlow<ClientEvent>
    val scanEvents: MutableSharedFlow<CameraFrame?>
    /** Camera FPS, renderer FPS, encode time and face detector FPS. */
    val lightingState: MutableStateFlow<Summary>
    val brightnessState: MutableStateFlow<Summary>
    val faceBoundsState: MutableStateFlow<Summary>
    val detectorState: MutableStateFlow<Summary>
    /** Frames to encode. */
    val cameraEvents: MutableSharedFlow<EncoderEvent>
    val cameraErrors: MutableSharedFlow<EncoderState>
    val focusEvents: MutableSharedFlow<EncodedFrameEvent?>
    val streamEvents: MutableSharedFlow<StreamerAction>
    val streamErrors: MutableSharedFlow<StreamerEvent>
    /** The number of frames the scanner streams. */
    val streamResults: MutableStateFlow<Int?>
    val scanResults: MutableSharedFlow<ScannerEvent>
    val detectorConfigState: MutableStateFlow<String>
    val motionEvents: MutableSharedFlow<SensorEvent2>
    val sensorState: MutableStateFlow<SensorTypes>
    /** The sensor sampling period in µs. */
    val sensorErrors: MutableStateFlow<Long>
    /** The face crop of the latest frame. */
    val flashEvents: MutableStateFlow<CropRequest?>
    /** The selfie. */
    val livenessEvents: MutableStateFlow<Bitmap?>
    /** What the capture screen is told: close or abort. */
    val successEvents: MutableSharedFlow<ScannerEvent>
    /** How the capture screen ended. */
    val completionEvents: MutableSharedFlow<ViewEvent>
    /** The debug report. */
    val tokenState: MutableStateFlow<String?>

    fun release()
}
