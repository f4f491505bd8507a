package ixrerex.docfinder

import android.graphics.PointF
import android.graphics.Rect

import kotlin.math.pow
import kotlin.math.sqrt

/**
 * calculates the distance between two points
 */
internal fun distance(a: PointF, b: PointF): Float = sqrt((b.x - a.x).toDouble().pow(2).toFloat() + (b.y - a.y).toDouble().pow(2).toFloat())

/**
 * deep copy
 */
internal fun copyPoint(original: PointF) = PointF(original.x, original.y)

/**
 * returns a Rect with all 0's
 */
internal fun emptyRect() = Rect(0, 0, 0, 0)
