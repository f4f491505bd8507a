package ixrerex.docfinder

import android.graphics.PointF
import android.graphics.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The corner-fit rules DocFinder's guidance rests on. */
@RunWith(RobolectricTestRunner::class)
class CornerPointsTest {
    private val area = Rect(0, 0, 800, 800)

    private fun card(left: Float, top: Float, width: Float, height: Float, skew: Float = 0f) = CornerPoints(
        PointF(left, top), PointF(left + width, top), PointF(left + width + skew, top + height), PointF(left + skew, top + height)
    )

    @Test
    fun fitsWhenTheDocumentFillsTheAreaWithItsMargin() {
        assertEquals(0, card(120f, 220f, 560f, 360f).checkFit(true, area, DocFinderClient.SIZE_MIN, DocFinderClient.SIZE_MAX))
        assertEquals(-1, card(250f, 300f, 300f, 190f).checkFit(true, area, DocFinderClient.SIZE_MIN, DocFinderClient.SIZE_MAX))
        // its margin would leave the area, or its enlarged top side is wider than the area
        assertEquals(1, card(40f, 220f, 720f, 460f).checkFit(true, area, DocFinderClient.SIZE_MIN, DocFinderClient.SIZE_MAX))
        assertEquals(1, card(0f, 220f, 560f, 360f).checkFit(true, area, DocFinderClient.SIZE_MIN, DocFinderClient.SIZE_MAX))
        // with the height selected, the document's height with its margin is measured against the area's height
        assertEquals(0, card(200f, 100f, 600f, 380f).checkFit(false, Rect(0, 0, 1000, 600), DocFinderClient.SIZE_MIN, DocFinderClient.SIZE_MAX))
    }

    @Test
    fun shapeChecksNeedParallelSidesAndRightAngles() {
        assertTrue(card(120f, 220f, 560f, 360f).hasParallelSides())
        assertTrue(card(120f, 220f, 560f, 360f).hasRightAngles())
        // a sheared card keeps its side lengths but not its angles
        assertTrue(card(120f, 220f, 560f, 360f, skew = 60f).hasParallelSides())
        assertFalse(card(120f, 220f, 560f, 360f, skew = 60f).hasRightAngles())
        val trapezoid = CornerPoints(PointF(120f, 220f), PointF(680f, 220f), PointF(740f, 580f), PointF(60f, 580f))
        assertFalse(trapezoid.hasParallelSides())
        assertTrue(CornerPoints().isDegenerate())
    }
}
