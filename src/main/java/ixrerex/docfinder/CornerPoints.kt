package ixrerex.docfinder

import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.pow

/**
 * Side lengths are computed once at construction, so changing a corner's x or y later leaves them
 * stale. Default corners sit at the origin, which isDegenerate detects.
 */
internal class CornerPoints(
    /**
     * top left corner
     */
    val topLeft: PointF = PointF(0f, 0f),

    /**
     * top right corner
     */
    val topRight: PointF = PointF(0f, 0f),

    /**
     * bottom right corner
     */
    val bottomRight: PointF = PointF(0f, 0f),

    /**
     * bottom left corner
     */
    val bottomLeft: PointF = PointF(0f, 0f)
) {

    /**
     * length of the left side in px
     */
    val leftSide: Float = distance(topLeft, bottomLeft)

    /**
     * length of the top side in px
     */
    val topSide: Float = distance(topLeft, topRight)

    /**
     * length of the right side in px
     */
    private val rightSide: Float = distance(topRight, bottomRight)

    /**
     * length of the bottom side in px
     */
    private val bottomSide: Float = distance(bottomLeft, bottomRight)

    /**
     * Calculates the average of the distances between the corners of this object and the corners of the given object.
     */
    fun distanceTo(other: CornerPoints): Float = cornerDistances(other).average().toFloat()

    /**
     * Order is TL, TR, BL, BR, which differs from the clockwise order of copyCorners.
     */
    fun cornerDistances(other: CornerPoints): List<Float> =
        listOf(
            distance(topLeft, other.topLeft),
            distance(topRight, other.topRight),
            distance(bottomLeft, other.bottomLeft),
            distance(bottomRight, other.bottomRight)
        )

    /**
     * Clockwise TL, TR, BR, BL. The points are fresh copies, so callers can change them without
     * affecting this object.
     */
    fun copyCorners(): List<PointF> {
        return listOf(copyPoint(topLeft), copyPoint(topRight), copyPoint(bottomRight), copyPoint(bottomLeft))
    }

    /**
     * Checks if this object fits within the given rectangle, considering a shrink factor.
     *
     * @param useWidth Indicates whether to use the width of the rectangle for the checks.
     * @param extractionRect The rectangle within which to check if this object fits.
     * @param shrinkFactorWidth The factor by which to shrink the width of this object before checking if it fits in the rectangle.
     * @param shrinkFactorHeight The factor by which to shrink the height of this object before checking if it fits in the rectangle.
     * @return An integer indicating whether this object fits in the rectangle (0), is too large (1), or is too small (-1).
     */
    fun checkFit(useWidth: Boolean, extractionRect: Rect, shrinkFactorWidth: Float, shrinkFactorHeight: Float): Int {
        // if our shrinked document border is inside the document extraction area
        if (extractionRect.contains(getBoundingRect(topSide * (shrinkFactorWidth / 2), leftSide * (shrinkFactorHeight / 2)))) {
            /**
             * enlarge the top side by the width shrink factor, or the left side by the height
             * shrink factor, before comparing it
             */
            val factor = 1f + if (useWidth) shrinkFactorWidth else shrinkFactorHeight
            // Example: topSide 500 and shrinkFactorWidth 0.1 give 550. Against a width of 800 the
            // accepted range is 520..800, so the result is 0. With useWidth false the left side is
            // compared against the height.
            val testSide = (if (useWidth) topSide else leftSide) * factor

            /**
             * width or height of the extraction area
             */
            val documentSide = if (useWidth) {
                extractionRect.width().toDouble()
            } else {
                extractionRect.height().toDouble()
            }
            /**
             * there is a fit
             */
            return when {
                /**
                 * document side is inside an accepted range
                 */
                (0.65 * documentSide..documentSide).contains(testSide) -> 0
                /**
                 * document is extremely small
                 */
                testSide < 0.65 * documentSide -> -1
                /**
                 * document is extremely large
                 */
                else -> 1
            }
        }
        // document is too large
        return 1
    }

    /**
     * Checks if opposite sides of the document border are equal in length within a small threshold ratio (10% difference).
     */
    fun hasParallelSides() : Boolean {
        // Tolerance is 10% of the mean of each pair. Left 100 and right 108 have a mean of 104, so
        // the limit is 10.4 and the difference of 8 passes. Zero-length sides fail, because 0 < 0
        // is false.
        return abs(leftSide - rightSide) < (rightSide + leftSide) / 2 * 0.1 && abs(topSide - bottomSide) < (topSide + bottomSide) / 2 * 0.1
    }


    /**
     * Calculates the bounding Rect of the corners, extended by the given amounts on the horizontal and vertical sides.
     */
    fun getBoundingRect(shrinkFactorWidth: Float, shrinkFactorHeight: Float): Rect {
        // Despite the names, these hold all four x values and all four y values. Positive
        // arguments grow the rect outward.
        val left = listOf(topLeft.x, bottomLeft.x, topRight.x, bottomRight.x)
        val top = listOf(topLeft.y, topRight.y, bottomRight.y, bottomLeft.y)
        return RectF(
            left.min() - shrinkFactorWidth,
            top.min() - shrinkFactorHeight,
            left.max() + shrinkFactorWidth,
            top.max() + shrinkFactorHeight
        ).let {
            // roundOut floors left/top and ceils right/bottom, so the integer rect always contains
            // the float rect.
            Rect().apply {
                it.roundOut(this)
            }
        }
    }

    /**
     * Checks if all angles of the document border are approximately right angles.
     */
    fun hasRightAngles() : Boolean {

        // calculate the angles between adjacent sides of the border
        val angleTopLeft = angleFromSides(leftSide, topSide, distance(bottomLeft, topRight))
        // Law of cosines over a triangle of two sides and the diagonal that closes them.
        val angleTopRight = angleFromSides(topSide, rightSide, distance(topLeft, bottomRight))
        val angleBottomRight = angleFromSides(rightSide, bottomSide, distance(bottomLeft, topRight))
        // Derived from the 360° sum, which only holds for a simple convex quadrilateral. This
        // angle is never measured directly.
        val angleBottomLeft = 360 - angleTopLeft - angleTopRight - angleBottomRight

        // check if all four angles are close to 90 degrees (with a tolerance of -4 to +4 degrees, exclusive)
        return listOf(angleTopLeft, angleTopRight, angleBottomRight, angleBottomLeft).all { it > 86.0 && it < 94.0 }
    }

    /**
     * Calculates the angle between two sides of a triangle in degrees, given the lengths of the three sides.
     */
    private fun angleFromSides(sideA: Float, sideB: Float, sideC: Float): Double {
        // A zero side or rounding past ±1 yields NaN. NaN fails both range checks, so
        // hasRightAngles returns false.
        return Math.toDegrees(acos((sideA.toDouble().pow(2) + sideB.toDouble().pow(2) - sideC.toDouble().pow(2)) / (2 * sideA.toDouble() * sideB.toDouble())))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CornerPoints) return false

        if (topLeft != other.topLeft) return false
        if (topRight != other.topRight) return false
        if (bottomRight != other.bottomRight) return false
        if (bottomLeft != other.bottomLeft) return false

        return true
    }

    /**
     * Consistent with equals. PointF is mutable, so the hash changes if a corner is modified.
     */
    override fun hashCode(): Int {
        var result = topLeft.hashCode()
        result = 31 * result + topRight.hashCode()
        result = 31 * result + bottomRight.hashCode()
        result = 31 * result + bottomLeft.hashCode()
        return result
    }

    fun isDegenerate(): Boolean = this.copyCorners().all { it.x == 0f && it.y == 0f }

    override fun toString(): String {
        return "CornerPoints(tL=$topLeft, tR=$topRight, bR=$bottomRight, bL=$bottomLeft)"
    }

}
