// Stand-in for the face detector the SDK loads (an on-device ML model): it finds the face as the
// box around the skin-coloured pixels of the frame (YCbCr skin range) and reports none when too few
// pixels are skin. The claim's omega is the smallest share of skin pixels that counts as a face.
package com.jallelor.sdk.face

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import com.jallelor.sdk.face.model.FaceFeature
import com.jallelor.sdk.scanner.ClientOptions

interface FaceDetector {
    val name: String
    fun detectFace(bitmap: Bitmap): FaceFeature?
    fun setOmega(omega: Double)
}

fun interface FaceDetectorFactory {
    fun getFaceDetector(context: Context): FaceDetector
}

fun getFaceDetectorFactory(context: Context, captureOptions: ClientOptions.CaptureOptions): FaceDetectorFactory =
    FaceDetectorFactory { SkinToneFaceDetector() }

private class SkinToneFaceDetector : FaceDetector {
    override val name = "skin-tone"

    @Volatile
    private var minShare = 0.02

    override fun setOmega(omega: Double) {
        minShare = omega
    }

    override fun detectFace(bitmap: Bitmap): FaceFeature? {
        val step = maxOf(1, minOf(bitmap.width, bitmap.height) / 64)
        var left = Int.MAX_VALUE; var top = Int.MAX_VALUE; var right = -1; var bottom = -1
        var skin = 0; var total = 0
        for (y in 0 until bitmap.height step step) for (x in 0 until bitmap.width step step) {
            total++
            val c = bitmap.getPixel(x, y)
            val r = Color.red(c); val g = Color.green(c); val b = Color.blue(c)
            val cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b
            val cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b
            if (cb in 77.0..127.0 && cr in 133.0..173.0) {
                skin++
                left = minOf(left, x); top = minOf(top, y); right = maxOf(right, x); bottom = maxOf(bottom, y)
            }
        }
        if (total == 0 || skin.toDouble() / total < minShare) return null
        val bounds = RectF(left.toFloat(), top.toFloat(), (right + step).toFloat(), (bottom + step).toFloat())
        return FaceFeature(bounds, bounds.width() / bitmap.width.toDouble())
    }
}
