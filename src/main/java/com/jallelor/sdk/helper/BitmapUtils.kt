/*
 * Rotates a bitmap in quarter turns by copying its pixel array, and returns the input unchanged at
 * zero degrees.
 */
package com.jallelor.sdk.helper

import android.graphics.Bitmap
import com.jallelor.sdk.cameray.Orientation

internal object BitmapUtils {
    /** The bitmap turned upright: rotated clockwise by the orientation's angle, pixel by pixel. */
    fun rotate(bitmap: Bitmap, orientation: Orientation): Bitmap? {
        if (orientation.angleDegrees == 0) return bitmap
        val w = bitmap.width
        val h = bitmap.height
        val source = IntArray(w * h)
        bitmap.getPixels(source, 0, w, 0, 0, w, h)
        // Integer division gives the quarter count; any count other than 1 or 2 is mapped as three
        // quarter turns.
        val quarters = orientation.angleDegrees / 90
        // Odd quarter turns swap the sides, so a 640x480 frame becomes 480 wide.
        val width = if (quarters % 2 == 1) h else w
        val rotated = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            val index = when (quarters) {
                1 -> x * width + (h - 1 - y)
                2 -> (h - 1 - y) * width + (w - 1 - x)
                else -> (w - 1 - x) * width + y
            }
            rotated[index] = source[y * w + x]
        }
        // The height is the pixel count over the new width, so 640*480/480 = 640.
        return Bitmap.createBitmap(rotated, width, w * h / width, Bitmap.Config.ARGB_8888)
    }
}
