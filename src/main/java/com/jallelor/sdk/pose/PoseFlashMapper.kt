package com.jallelor.sdk.pose

import com.jallelor.sdk.face.model.FaceFeature
import com.jallelor.sdk.state.FaceCondition

/**
 * Turns a head pose outside the allowed angles (degrees either way) into the condition the user
 * is asked to correct; null when the pose is fine. Roll is checked first, then yaw, then pitch.
 */
internal class PoseFlashMapper(private val maxRoll: Float = 15f, private val maxYaw: Float = 20f, private val maxPitch: Float = 20f) {
    fun map(pose: FaceFeature.Pose): FaceCondition? = when {
        pose.roll > maxRoll -> FaceCondition.ROLL_TOO_HIGH
        pose.roll < -maxRoll -> FaceCondition.ROLL_TOO_LOW
        pose.yaw > maxYaw -> FaceCondition.YAW_TOO_HIGH
        pose.yaw < -maxYaw -> FaceCondition.YAW_TOO_LOW
        pose.pitch > maxPitch -> FaceCondition.PITCH_TOO_HIGH
        pose.pitch < -maxPitch -> FaceCondition.PITCH_TOO_LOW
        else -> null
    }
}
