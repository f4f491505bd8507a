package com.ixrerex.core.overlay

import android.graphics.Canvas
import android.graphics.Rect
import com.ixrerex.core.extraction.ExtractionUpdateInterface

/** What an extraction plugin draws over the camera preview. */
interface Overlay {
    /** Lays the overlay out for the preview surface and the extraction area in it. */
    fun calculate(surfaceSize: Rect, extractionArea: Rect)

    fun doDraw(canvas: Canvas)

    /** Follows the updates of the extraction client. */
    fun update(eui: ExtractionUpdateInterface<*>)
}
