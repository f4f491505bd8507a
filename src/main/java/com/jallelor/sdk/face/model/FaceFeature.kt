package com.jallelor.sdk.face.model

import android.graphics.RectF

/**
 * A face found in a frame: its bounds in frame pixels, its size relative to the frame (face
 * width over frame width) and, when the detector gives it, the head pose.
 */
data class FaceFeature(val faceBounds: RectF, val normalizedSize: Double, val pose: Pose? = null) {
    /** Head angles in degrees: roll (tilt), yaw (turn) and pitch (nod). */
    data class Pose(val roll: Float, val yaw: Float, val pitch: Float)
}
