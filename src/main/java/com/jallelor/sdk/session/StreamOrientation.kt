package com.jallelor.sdk.session

import com.jallelor.sdk.cameray.CameraOptions

/** The lens and rotation of the frames being streamed, as the camera reported them. */
internal class StreamOrientation {
    private var lensFacing: CameraOptions? = null
    private var rotation = 0

    fun setFrameSize(options: CameraOptions?, rotation: Int) {
        lensFacing = options
        this.rotation = rotation
    }

    fun getLensFacing(): CameraOptions? = lensFacing

    fun getRotation(): Int = rotation
}
