package com.ixrerex.core.performance

/** Frame rates from sampled frame times. */
object FrameRateUtils {
    /**
     * The frames per [unitsPerSecond] of a sample of frame times (in those units): frames after the
     * first over the time they span; 0 for fewer than two frames.
     */
    @JvmStatic
    fun getFrameRateFromSample(frameTimes: List<Long>, unitsPerSecond: Long): Long {
        if (frameTimes.size < 2) return 0L
        val span = frameTimes.last() - frameTimes.first()
        return if (span <= 0) 0L else (frameTimes.size - 1) * unitsPerSecond / span
    }

    /** Whether the frame rate reaches the threshold. */
    @JvmStatic
    fun checkThresholdForFrameRate(frameRate: Long, threshold: Long): Boolean = frameRate >= threshold
}
