package com.jallelor.sdk.camera

import android.graphics.Bitmap
import java.nio.ByteBuffer

/** One preview frame: its image, when it was taken (ms, the clock of the sensor samples) and its rotation from the sensor. */
class CameraFrame(val bitmap: Bitmap, val index: Long, val rotation: Int) {
    /** The frame's pixels as the encoder takes them (RGBA rows). */
    fun encode(format: String): ByteArray {
        val buffer = ByteBuffer.allocate(bitmap.byteCount)
        bitmap.copyPixelsToBuffer(buffer)
        return buffer.array()
    }
}
