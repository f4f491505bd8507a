/*
 * Builds a closed, four-segment cubic loop whose size follows the scale and whose corner follows
 * the position, and maps a progress fraction to a point on it. The path measure is created lazily
 * from the current path on the first getPointAt call, so setPosition and setScale must be called
 * before that call to affect the sampled points.
 */
package com.jallelor.sdk.path

import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PointF

internal class LoopPathProvider {
    private var position = PointF(0f, 0f)
    private var scale = 1f
    /**
     * Forcing the contour closed makes the measured length cover the whole loop, including the
     * return to the start.
     */
    private val measure by lazy {
        PathMeasure(getPath(), true)
    }

    fun setPosition(x: Float, y: Float) {
        position.x = x
        position.y = y
    }

    fun setScale(scale: Float) {
        this.scale = scale
    }

    private fun getPathMeasure() = measure

    fun getPath() = buildPath(scale, position.x, position.y)

    /**
     * Progress is a fraction of the contour length, so 0 gives the top centre (150·scale + x, y)
     * and 0.5 gives a point halfway round the loop.
     */
    fun getPointAt(progress: Float): FloatArray {
        val point = floatArrayOf(0f, 0f)
        getPathMeasure().getPosTan(progress * getPathMeasure().length, point, null)
        return point
    }

    /**
     * At scale 1 the loop fits a 300 by 400 box offset by the translation, and its widest points
     * sit at height par·scale.
     */
    private fun buildPath(scale: Float, translateX: Float, translateY: Float) = Path().apply {
        val par = 190.4f
        // Closed loop of four cubic segments, starting and ending at the top centre
        moveTo(translateX + (150f * scale), translateY + (0f * scale))
        cubicTo(translateX + (273.57f * scale), translateY + (0f * scale), translateX + (300f * scale), translateY + (83.12f * scale), translateX + (300f * scale), translateY + (par * scale))
        cubicTo(translateX + (300f * scale), translateY + (295.52f * scale), translateX + (245.49f * scale), translateY + (400f * scale), translateX + (150f * scale), translateY + (400f * scale))
        cubicTo(translateX + (54.51f * scale), translateY + (400f * scale), translateX + (0f * scale), translateY + (297.68f * scale), translateX + (0f * scale), translateY + (par * scale))
        cubicTo(translateX + (0f * scale), translateY + (83.12f * scale), translateX + (26.43f * scale), translateY + (0f * scale), translateX + (150f * scale), translateY + (0f * scale))
    }

    /**
     * This is true only when both coordinates are zero.
     */
    fun isAtOrigin() = position.length() == 0f
}
