package com.jallelor.sdk.helper

import android.graphics.Bitmap
import android.graphics.Matrix
import com.jallelor.sdk.cameray.Orientation

internal object BitmapUtils {
    /** The bitmap turned upright: rotated clockwise by the orientation's angle. */
    fun rotate(bitmap: Bitmap, orientation: Orientation): Bitmap? =
        if (orientation.angleDegrees == 0) bitmap
        else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height,
            Matrix().apply { postRotate(orientation.angleDegrees.toFloat()) }, true)
}
