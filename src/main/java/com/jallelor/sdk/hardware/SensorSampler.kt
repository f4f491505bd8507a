package com.jallelor.sdk.hardware

import com.jallelor.sdk.scanner.SensorSample

/** Groups sensor readings into windows, one window a frame. */
interface SensorSampler {
    fun start(sampleWindow: Long, historyLength: Int)

    fun stop()

    /** The windows that ended before [since], with up to the history length before them; they are then dropped. */
    suspend fun getUniqueSamples(since: Long): List<SensorSample>
}
