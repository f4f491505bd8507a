package ixrerex.liveness

import com.ixrerex.core.extraction.ExtractionUpdateState

/** The face guidance states whose time ExtractionStateTracker measures, each by its update state. */
enum class ExtractionState(private val value: Int?) {
    NO_FACE(null),
    CENTER_FACE(ExtractionUpdateState.centerId),
    HOLD_STILL(ExtractionUpdateState.holdStill),
    MOVE_CLOSER(ExtractionUpdateState.moveCloser),
    TOO_CLOSE(ExtractionUpdateState.tooClose),
    HOLD_STRAIGHT(ExtractionUpdateState.holdStraight);

    companion object {
        /** The state of an update's state value; null for updates that give no face guidance. */
        fun fromValue(value: Int) = values().firstOrNull { it.value == value }
    }
}
