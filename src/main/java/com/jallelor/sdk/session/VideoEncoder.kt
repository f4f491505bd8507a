package com.jallelor.sdk.session

import com.jallelor.sdk.cameray.CameraOptions

/** The lens and rotation of the frames being streamed, as the camera reported them. */
internal class VideoEncoder {
    private var cameraOptions: CameraOptions? = null
    private var frameSize = 0

    fun setFrameSize(options: CameraOptions?, rotation: Int) {
        cameraOptions = options
        frameSize = rotation
    }

    fun getCameraOptions(): CameraOptions? = cameraOptions

    fun getCurrentFrameSize(): Int = frameSize
}
