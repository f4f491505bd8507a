package com.jallelor.sdk.helper

import android.graphics.Bitmap
import com.jallelor.sdk.cameray.Orientation

internal object BitmapUtils {
    /** The bitmap turned upright: its pixels rotated clockwise by the orientation's angle. */
    fun rotate(bitmap: Bitmap, orientation: Orientation): Bitmap? {
        val turns = orientation.angleDegrees / 90
        if (turns == 0) return bitmap
        val w = bitmap.width
        val h = bitmap.height
        val source = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        val (rw, rh) = if (turns % 2 == 1) h to w else w to h
        val rotated = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            val (nx, ny) = when (turns) {
                1 -> (h - 1 - y) to x
                2 -> (w - 1 - x) to (h - 1 - y)
                else -> y to (w - 1 - x)
            }
            rotated[ny * rw + nx] = source[y * w + x]
        }
        return Bitmap.createBitmap(rotated, rw, rh, Bitmap.Config.ARGB_8888)
    }
}
