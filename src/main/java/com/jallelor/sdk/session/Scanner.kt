package com.jallelor.sdk.session

import com.jallelor.sdk.camera.CameraFrame

/** A claim's scanner: takes each camera frame until stopped. */
internal interface Scanner {
    val scannerType: Int get() = 0
    /** Frames that count towards the selfie, when the scanner takes one. */
    val maxFrames: Int get() = 0

    suspend fun process(frame: CameraFrame)
    fun stop()
}
