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
import com.jallelor.sdk.scanner.SensorReading
import com.jallelor.sdk.scanner.SensorTypes
import com.jallelor.sdk.streamer.StreamerAction
import com.jallelor.sdk.streamer.StreamerEvent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/** The session's event hub: the flows its camera, encoder, streamer and use case meet on. */
interface StateHolder {
    val currentState: MutableStateFlow<JalleLorState>
    /** The server's claim. */
    val claimResponse: MutableStateFlow<Claim?>
    val cameraInfo: MutableStateFlow<CameraInfo?>
    /** The camera's preview size, once it runs. */
    val cameraPreviewSize: MutableStateFlow<Size?>
    val encoderConfig: MutableStateFlow<EncoderConfig?>
    /** The encoder type in use. */
    val encoderType: MutableStateFlow<String>
    val cameraSDK: MutableStateFlow<CameraConfig?>
    /** Camera actions: focus, exposure lock. */
    val cameraActions: MutableSharedFlow<LightingEvent>
    val lightingActions: MutableSharedFlow<Command>
    /** The preview texture; null stops the camera. */
    val rendererTexture: MutableSharedFlow<SurfaceTexture?>
    /** Camera errors and face rects. */
    val cameraEvents: MutableSharedFlow<ClientEvent>
    val cameraFrames: MutableSharedFlow<CameraFrame?>
    /** Camera FPS, renderer FPS, encode time and face detector FPS. */
    val cameraFPS: MutableStateFlow<Summary>
    val rendererFPS: MutableStateFlow<Summary>
    val encoderAverageTime: MutableStateFlow<Summary>
    val faceDetectorFPS: MutableStateFlow<Summary>
    /** Frames to encode. */
    val encoderActions: MutableSharedFlow<EncoderEvent>
    val encoderEvents: MutableSharedFlow<EncoderState>
    val encoderFrames: MutableSharedFlow<EncodedFrameEvent?>
    val streamerActions: MutableSharedFlow<StreamerAction>
    val streamerEvents: MutableSharedFlow<StreamerEvent>
    /** The number of frames the scanner streams. */
    val frameCount: MutableStateFlow<Int?>
    val scannerEvents: MutableSharedFlow<ScannerEvent>
    val faceDetectorType: MutableStateFlow<String>
    val sensorEvents: MutableSharedFlow<SensorReading>
    val sensorsAvailable: MutableStateFlow<SensorTypes>
    /** The sensor sampling period in µs. */
    val sensorsSamplingPeriodUs: MutableStateFlow<Long>
    /** The face crop of the latest frame. */
    val cropRectLA: MutableStateFlow<CropRequest?>
    /** The selfie. */
    val selfieBitmap: MutableStateFlow<Bitmap?>
    /** What the capture screen is told: close or abort. */
    val viewActions: MutableSharedFlow<ScannerEvent>
    /** How the capture screen ended. */
    val viewEvents: MutableSharedFlow<ViewEvent>
    /** The debug report. */
    val debugReport: MutableStateFlow<String?>

    fun release()
}
