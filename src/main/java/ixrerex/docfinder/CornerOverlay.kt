package ixrerex.docfinder

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.view.View

import com.ixrerex.commons.log.Log
import com.ixrerex.commons.utils.ScreenUtil
import com.ixrerex.core.MobileContext
import com.ixrerex.core.R
import com.ixrerex.core.extraction.ExtractionUpdateInterface
import com.ixrerex.core.overlay.JVisionOverlay

/**
 * CornerOverlay represents an overlay for detected document corners.
 */
internal class CornerOverlay(context: MobileContext) : JVisionOverlay(context) {

    /**
     * list of corners
     */
    private var corners = listOf<PointF>()

    /**
     * paint used for drawing doc border
     */
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Without a style entry, -1 (0xFFFFFFFF) draws opaque white.
        strokeJoin = Paint.Join.MITER
        color = styleMap[R.attr.ixrerex_scanOverlay] ?: Color.WHITE
        style = Paint.Style.STROKE
    }
    /**
     * dashed paint used for drawing doc border
     */
    private val dashPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeJoin = Paint.Join.MITER
        color = styleMap[R.attr.ixrerex_scanOverlay] ?: Color.WHITE
        style = Paint.Style.STROKE
    }

    /**
     * Currently active paint
     */
    private var activePaint = linePaint

    init {
        useCenterCrop = true
    }

    /**
     * Currently draws nothing on the provided canvas.
     */
    fun drawCorners(canvas: Canvas) {
    }

    override fun calculate(surfaceSize: Rect, extractionArea: Rect) {
        super.calculate(surfaceSize, extractionArea)
        // Widths are converted from dp using the current context. The miter limit is set equal to
        // each width.
        linePaint.strokeWidth = ScreenUtil.dpToPx(mobileContext, 6).toFloat()
        linePaint.strokeMiter = linePaint.strokeWidth
        dashPaint.strokeWidth = ScreenUtil.dpToPx(mobileContext, 2).toFloat()
        dashPaint.strokeMiter = dashPaint.strokeWidth
        // Intervals are in pixels: 10 on, 5 off, starting at phase 0.
        dashPaint.pathEffect = DashPathEffect(floatArrayOf(10f, 5f, 10f, 5f), 0f)
    }

    /**
     * Any visibility value other than 0 skips drawing entirely.
     */
    override fun doDraw(canvas: Canvas) {
        super.doDraw(canvas)

        // if the preview is not visible, no corners can be detected
        if (visibility.get() != View.VISIBLE) return

        // if no corners were detected, none will be drawn
        if (corners.isEmpty()) {
            Log.v("No corners detected")
            return
        }
        Log.v("Corners detected")

        // if corners were detected, draw them
        drawCorners(canvas)
    }

    /**
     * Extraction updates leave the corners list unchanged.
     */
    override fun update(eui: ExtractionUpdateInterface<*>) {
        // extraction updates are ignored
    }
}
