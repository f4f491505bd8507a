/*
 * Tracks how long extraction stays in each state. Every state change or report first credits the
 * milliseconds since the last timestamp to the current state. toMetaInfo then closes the running
 * interval, writes the per-state totals in seconds together with the subject distance, and resets
 * everything.
 */
package ixrerex.liveness

import com.ixrerex.analytics.MetaInfo
import com.ixrerex.core.extraction.ExtractionUpdateInterface

class ExtractionStateTracker {

    private var state: ExtractionState? = null
    private var lastTimestamp: Long? = null
    private val stateDurations = mutableMapOf<ExtractionState, Long>()

    fun onExtractionUpdate(updateState: ExtractionUpdateInterface<*>) {
        // If the update's state or its mapping is null, the method returns without changing
        // anything, so time keeps accruing to the current state.
        val updatedState = ExtractionState.fromValue(updateState.state ?: return) ?: return
        setState(updatedState)
    }

    fun toMetaInfo(distance: SubjectDistance) = MetaInfo().apply {
        updateTime()
        getStateDurations()?.let { put("extractionStates", it) }
        put("distance", distance.toString())
        this@ExtractionStateTracker.clear()
    }

    private fun setState(newState: ExtractionState) {
        updateTime()
        state = newState
    }

    private fun getStateDurations() = if (!stateDurations.isNullOrEmpty()) {
        stateDurations.mapKeys { it.key.toString() }.mapValues { it.value / 1000.0 }
    } else {
        null
    }

    fun markNoFace() = setState(ExtractionState.NO_FACE)

    private fun clear() {
        state = null
        lastTimestamp = null
        stateDurations.clear()
    }

    /**
     * Example: NO_FACE is set at 1000 ms and the next call comes at 3500 ms, so 2500 ms is added,
     * later reported as 2.5. The very first call has no previous timestamp and only records one.
     */
    private fun updateTime() {
        val now = System.currentTimeMillis()
        state?.let {
            val previous = stateDurations[it] ?: 0L
            lastTimestamp?.let { last ->
                stateDurations[it] = previous + now - last
            }
        }
        lastTimestamp = now
    }
}
