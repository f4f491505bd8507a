package com.ixrerex.core.overlay

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import com.ixrerex.core.MobileContext
import com.ixrerex.core.R
import com.ixrerex.core.extraction.ExtractionUpdateInterface
import java.util.concurrent.atomic.AtomicInteger

/**
 * The overlay of the vision extractions: it outlines the extraction area in the scan overlay
 * colour of the theme while the preview is visible.
 */
open class JVisionOverlay(val mobileContext: MobileContext) : Overlay {
    /** Whether the extraction area is center-cropped out of the frame. */
    var useCenterCrop = false

    /** The theme's overlay colours, by attribute. */
    val styleMap: Map<Int, Int> = TypedValue().let {
        if (mobileContext.theme.resolveAttribute(R.attr.ixrerex_scanOverlay, it, true)) {
            mapOf(R.attr.ixrerex_scanOverlay to it.data)
        } else {
            emptyMap()
        }
    }

    /** The preview's View visibility (View.VISIBLE is 0). */
    val visibility = AtomicInteger(View.VISIBLE)

    protected var extractionArea = Rect()

    private val areaPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
        color = styleMap[R.attr.ixrerex_scanOverlay] ?: -1
    }

    override fun calculate(surfaceSize: Rect, extractionArea: Rect) {
        this.extractionArea = Rect(extractionArea)
    }

    override fun doDraw(canvas: Canvas) {
        if (visibility.get() == View.VISIBLE && !extractionArea.isEmpty) {
            canvas.drawRect(extractionArea, areaPaint)
        }
    }

    /** The outline does not change with the updates; subclasses draw what they carry. */
    override fun update(eui: ExtractionUpdateInterface<*>) {}
}
