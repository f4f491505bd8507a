package com.jallelor.sdk.pipeline

import android.graphics.RectF

/** What the liveness scanner tells the camera side about a captured frame. */
sealed class CameraEvent {
    /** The face's box in the frame, normalised to the frame (0-1). */
    data class FaceRect(val rect: RectF) : CameraEvent()
}
