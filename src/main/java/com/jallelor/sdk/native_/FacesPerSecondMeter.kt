/*
 * Counts frame timestamps in a sliding one-second window and feeds each count into rolling stats,
 * which are reported as a summary.
 */
package com.jallelor.sdk.native_

import com.jallelor.sdk.encoder.stats.RollingStats
import com.jallelor.sdk.encoder.stats.Summary

/** Frames per second: [calculate] counts the frames recorded over the last second. */
class FacesPerSecondMeter {
    private val stats = RollingStats(30)
    /**
     * Every access happens while holding this deque's lock.
     */
    private val times = ArrayDeque<Long>()

    val fpsMetricData: Summary
        get() = Summary(stats.average, stats.min, stats.max, stats.count)

    fun recordFrame() = synchronized(times) {
        times.addLast(System.nanoTime())
    }

    fun calculate() = synchronized(times) {
        val now = System.nanoTime()
        // Drops timestamps older than one second, so with frames recorded at 30 fps about 30
        // remain and 30.0 is sampled.
        while (times.isNotEmpty() && now - times.first() > 1_000_000_000L) times.removeFirst()
        stats.addSample(times.size.toDouble())
    }

    fun reset() = synchronized(times) {
        // Only the timestamps are cleared; the rolling stats keep their earlier samples.
        times.clear()
    }
}
