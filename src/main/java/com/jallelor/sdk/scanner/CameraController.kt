/*
 * Connects a camera provider to the SDK's shared flows: the provider's listener callbacks are
 * turned into coroutine emissions of preview size, commands, error events, frames and frame-rate
 * summaries. During construction the controller publishes the provider's info, then collects
 * renderer textures to start or stop the preview and collects lighting events to lock or unlock
 * exposure. Stopping the provider releases the last preview texture once the provider's stop
 * callback runs.
 */
package com.jallelor.sdk.scanner

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.Size
import com.jallelor.sdk.cameray.Camera
import com.jallelor.sdk.cameray.CameraOptions
import com.jallelor.sdk.cameray.CameraProvider
import com.jallelor.sdk.core.exception.CameraException
import com.jallelor.sdk.cameray.CameraConfig
import com.jallelor.sdk.encoder.stats.Summary
import com.jallelor.sdk.encoder.stats.simpleNameOf
import com.jallelor.sdk.capture.CameraApi
import com.jallelor.sdk.capture.client.ClientEvent
import com.jallelor.sdk.capture.client.ErrorEvent
import com.jallelor.sdk.config.QualitySettings
import com.jallelor.sdk.core.Command
import com.jallelor.sdk.core.LightingEvent
import com.jallelor.sdk.logging.IPLog
import com.jallelor.sdk.native_.FacesPerSecondMeter
import com.jallelor.sdk.camera.CameraFrame
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.public_.SessionInfo
import com.jallelor.sdk.device.DeviceUtils
import com.jallelor.sdk.capability.DeviceCapabilities
import com.jallelor.sdk.utils.BaseCoroutineScope
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

internal class CameraController(
    private val context: Context,
    private val cameraInfo: MutableStateFlow<CameraInfo?>,
    private val cameraPreviewSize: MutableStateFlow<Size?>,
    private val cameraActions: Flow<LightingEvent>,
    private val cameraEvents: MutableSharedFlow<ClientEvent>,
    private val cameraFrames: MutableSharedFlow<CameraFrame?>,
    private val cameraFPS: MutableStateFlow<Summary>,
    private val cameraSDK: MutableStateFlow<CameraConfig?>,
    private val rendererTexture: Flow<SurfaceTexture?>,
    private val lightingAction: MutableSharedFlow<Command>,
    private val optionsCapture: ClientOptions.CaptureOptions,
    private val deviceProfile: SessionInfo,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
) : BaseCoroutineScope(defaultDispatcher), CameraApi {

    /**
     * Each good frame calls recordFrame and then calculate before the summary is read, and the
     * meter is reset when the preview starts.
     */
    private val cameraFPSMeter = FacesPerSecondMeter()

    /**
     * Declared before cameraProvider because Kotlin initialises properties in order, so moving it
     * below would hand the provider a null listener.
     */
    private val legacyListener = object : Camera.Listener {
        override fun onCameraReady(cameraInfo: CameraInfo, imageSize: Size) {
            // Callbacks cannot suspend, so each emission is launched in this scope; emits from
            // separate callbacks are not ordered against each other.
            launch {
                cameraPreviewSize.emit(imageSize)
                lightingAction.emit(Command.FaceScale(cameraInfo.focalLength.toFloat()))
            }
        }

        override fun onError(exception: Exception) {
            launch {
                cameraEvents.emit(ErrorEvent(CameraException(context, exception)))
            }
        }

        // Warnings are only logged and never reach cameraEvents.
        override fun onWarning(warning: Camera.Warning, e: Exception?) {
            IPLog.w(simpleNameOf(this), warning.toString())
            e?.printStackTrace()
        }

        override fun onExposureLockChanged(exposureLocked: Boolean) {
            launch {
                lightingAction.emit(Command.Running(exposureLocked))
            }
        }

        override fun onNewExifData(exifData: QualitySettings) {
            launch {
                lightingAction.emit(Command.Settings(exifData))
            }
        }

        override fun onFrame(frame: CameraFrame?) {
            launch {
                // A null frame becomes an ErrorEvent and leaves the meter and cameraFrames
                // untouched.
                if (frame == null) {
                    cameraEvents.emit(ErrorEvent(CameraException(context, "Frame not available, perhaps corrupt")))
                } else {
                    cameraFPSMeter.recordFrame()
                    cameraFPSMeter.calculate()
                    cameraFPS.emit(cameraFPSMeter.fpsMetricData)
                    cameraFrames.emit(frame)
                }
            }
        }

        override fun onPreviewStarted() {
            // Runs directly on the callback thread rather than in a launched coroutine.
            cameraFPSMeter.reset()
        }
    }
    /**
     * Front facing passes only FRONT; any other facing spreads EXTERNAL then BACK into the vararg
     * in that order.
     */
    private val cameraProvider: Camera = CameraProvider(
        deviceProfile,
        legacyListener,
        DeviceCapabilities(deviceProfile),
       *if (optionsCapture.facing == CameraOptions.FRONT) {
              arrayOf(CameraOptions.FRONT)
        }
       else {
              arrayOf(CameraOptions.EXTERNAL, CameraOptions.BACK)
       }
    ).create(context, DeviceUtils.isTablet(context))

    /**
     * Kept so releaseTexture can free the texture that was last given to the provider.
     */
    private var currentTexture: SurfaceTexture? = null

    /**
     * The texture and action collectors run in launched coroutines, while sdkInfo and info are
     * written synchronously before the constructor returns.
     */
    init {
        launch {
            rendererTexture.collect { texture ->
                if (texture != null) {
                    currentTexture = texture
                    setPreviewTexture(texture)
                } else {
                    // A null texture from the renderer stops the camera instead of clearing the
                    // preview.
                    stop()
                }
            }
        }
        cameraSDK.value = cameraProvider.sdkInfo
        cameraInfo.value = cameraProvider.info
        launch {
            cameraActions.collect {
                // Unlisted LightingEvent types are ignored, and TakePhotoAndLockExposure only
                // locks exposure here.
                when (it) {
                    is LightingEvent.TakePhotoAndLockExposure -> cameraProvider.lockExposure()
                    is LightingEvent.SetExposureLocked ->
                        if (it.locked) cameraProvider.lockExposure() else cameraProvider.unlockExposure()
                    is LightingEvent.Error -> cameraEvents.emit(ErrorEvent(CameraException(context, it.throwable)))
                    else -> {}
                }
            }
        }
    }

    private fun setPreviewTexture(texture: SurfaceTexture) {
        cameraProvider.setPreviewTexture(texture)
    }

    private fun releaseTexture() {
        // If release throws, the exception is swallowed and currentTexture keeps its reference.
        try {
            currentTexture?.release()
            currentTexture = null
        } catch (_: Exception) {
            //no op
        }
    }

    override fun doStop() {
        // The texture is released inside the completion callback, so it is freed only after the
        // provider reports the stop.
        cameraProvider.stop {
            releaseTexture()
        }
    }

    override fun handleCoroutineException(context: CoroutineContext, throwable: Throwable) {
        // tryEmit is used because this method cannot suspend, and it drops the event when the flow
        // cannot accept it; this.context is the Android context, not the coroutine context
        // parameter.
        cameraEvents.tryEmit(ErrorEvent(CameraException(this.context, throwable)))
        super.handleCoroutineException(context, throwable)
    }
}
