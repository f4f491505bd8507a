/*
 * Groups incoming sensor readings into fixed-length time windows and keeps a bounded list of
 * per-window samples that callers drain. start sets the window length and history size, publishes
 * a sampling period derived from the window, then launches a coroutine that clears stored readings
 * and collects each event into newEvent. newEvent and getUniqueSamples share the sample list under
 * one mutex. Readings are dropped until start sets a nonzero window.
 */
package com.jallelor.sdk.scanner

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import com.jallelor.sdk.hardware.SensorSampler
import com.jallelor.sdk.sensors.SensorSource
import com.jallelor.sdk.utils.BaseCoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class SensorSamplerImpl(
    private val sensors: SensorSource,
    private val sensorEvents: SharedFlow<SensorReading>,
    private val sensorsSamplingPeriodUs: MutableStateFlow<Long>,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default) : SensorSampler, BaseCoroutineScope(defaultDispatcher) {

    private val mutex = Mutex()
    private var latestEvents: MutableMap<Int, SensorReading> = LinkedHashMap()
    private val samples: ArrayList<SensorSample> = arrayListOf()
    /**
     * Stays 0 until start, so newEvent drops every reading before then.
     */
    private var sampleWindow: Long = 0
    /**
     * 0 means no window is open; the next reading opens one at its own timestamp.
     */
    private var windowStart: Long = 0
    private var lastEventTime: Long = 0
    private var countsByType: MutableMap<Int, Int> = LinkedHashMap()
    private var sampleIndex = 0
    private var maxSamples: Int? = null
    private var historyLength: Int = 5

    override fun start(sampleWindow: Long, historyLength: Int) {
        this.sampleWindow = sampleWindow
        sensorsSamplingPeriodUs.tryEmit(sampleWindow * 500)
        this.historyLength = historyLength
        // Example: history 5 allows 50 stored samples before the oldest is dropped.
        this.maxSamples = historyLength * 10
        launch {
            mutex.withLock {
                latestEvents.clear()
                samples.clear()
            }
            sensorEvents.collect {
                newEvent(it)
            }
        }
    }

    override suspend fun getUniqueSamples(since: Long): List<SensorSample> {
        mutex.withLock {
            // Example: with history 5, if the last sample older than since is at index 7, this
            // returns indices 2 to 7 and removes indices 0 to 7.
            val idx = samples.indexOfLast { it.lastTimeStampMs < since }
            if (idx == -1) {
                return emptyList()
            }
            val start = Integer.max(0, idx - historyLength)
            // toList copies the view before the removals below change the list.
            val result = samples.subList(start, idx + 1).toList()
            repeat(idx + 1) {
                samples.removeAt(0)
            }
            return result
        }
    }

    private suspend fun newEvent(event: SensorReading) {
        if (sampleWindow == 0.toLong()) return
        mutex.withLock {
            // Close the current window once an event falls outside it
            if (windowStart != 0L && event.getTimestamp() - windowStart > sampleWindow) {
                // Example: a window of 100 opened at 1000 is closed by a reading at 1101 but not
                // by one at 1100, and the closing reading then opens the next window.
                val sample = SensorSample(++sampleIndex,
                    windowStart,
                    lastEventTime,
                    latestEvents.toMap(),
                    countsByType.toMap())
                countsByType = LinkedHashMap()
                samples.add(sample)
                if (samples.size > (maxSamples ?: 0)) {
                    samples.removeAt(0)
                }
                latestEvents = LinkedHashMap()
                windowStart = 0
            }
            if (windowStart == 0L) {
                windowStart = event.getTimestamp()
            }
            lastEventTime = event.getTimestamp()
            latestEvents[event.getType()] = event
            countsByType[event.getType()] = (countsByType[event.getType()] ?: 0) + 1
        }
    }

    override fun doStop() {
        sensors.stop()
        super.doStop()
    }
}
