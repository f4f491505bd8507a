package com.ixrerex.core.extraction

/** The states of [ExtractionUpdateInterface] updates. */
object ExtractionUpdateState {
    /** Data: the captured Bitmap. */
    const val saveImage = 1
    const val centerId = 2
    const val holdStill = 3
    /** Data: the frame data of the shot. */
    const val shotTaken = 4
    const val moveCloser = 5
    const val tooClose = 6
    const val holdStraight = 7
    /** Data: the corner points of a still document. */
    const val points = 8
    /** Data: the corner points of a moving (or no) document. */
    const val corners = 9
    /** Data: the IxrerexFallbackReason. */
    const val fallback = 10

    fun pointsState() = points

    fun cornersState() = corners
}
