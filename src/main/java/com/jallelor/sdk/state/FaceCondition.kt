package com.jallelor.sdk.state

import com.jallelor.sdk.face.FaceEvent

/**
 * How the face in a frame stands for the lighting check: the quality conditions, and the pose
 * conditions a GPA scan adds; only READY may start the flashes.
 */
enum class FaceCondition {
    READY, NO_FACE, TOO_BRIGHT, TOO_FAR, TOO_CLOSE,
    ROLL_TOO_HIGH, ROLL_TOO_LOW, YAW_TOO_HIGH, YAW_TOO_LOW, PITCH_TOO_LOW, PITCH_TOO_HIGH;

    /** The name sent with the lux data when the condition changes. */
    val eventName: String get() = name.lowercase()

    /** The face event the screen shows for this condition. */
    fun toFinalState(): FaceEvent = FaceEvent.valueOf(name)
}
