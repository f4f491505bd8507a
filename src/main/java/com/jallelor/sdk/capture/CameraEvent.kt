package com.jallelor.sdk.capture

import android.graphics.PointF

/** What the session asks of the camera. */
sealed class CameraEvent {
    class Focus(val point: PointF) : CameraEvent()
    object ExposureLock : CameraEvent()
    object ExposureUnlock : CameraEvent()
    class Failure(val error: Throwable) : CameraEvent()
}
