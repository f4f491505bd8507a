// Stand-in for the SDK's device camera (a Camera1/Camera2 wrapper over the phone's camera, which
// Robolectric lacks). Once it has a preview texture it "films" the scene it is given: the images in
// CameraProvider.scene, one frame every 33 ms, the subject moving smoothly from each image to the next
// (one image is a still photo), and reports the exposure each frame implies.
package com.jallelor.sdk.cameray

import android.graphics.SurfaceTexture
import com.jallelor.sdk.camera.CameraFrame
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.config.QualitySettings

interface Camera {
    interface Listener {
        fun onCameraReady(cameraInfo: CameraInfo, imageSize: android.util.Size)
        fun onError(exception: Exception)
        fun onWarning(warning: Warning, e: Exception?)
        fun onExposureLockChanged(exposureLocked: Boolean)
        fun onNewExifData(exifData: QualitySettings)
        fun onFrame(frame: CameraFrame?)
        fun onPreviewStarted()
    }

    enum class Warning { SLOW_FRAMES }

    val sdkInfo: CameraConfig
    val info: CameraInfo

    fun setPreviewTexture(texture: SurfaceTexture)
    fun lockExposure()
    fun unlockExposure()
    fun stop(onStopped: () -> Unit)
}
