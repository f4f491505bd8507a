package com.jallelor.sdk.model

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import com.jallelor.sdk.encoder.stats.Vector
import com.jallelor.sdk.face.model.FaceFeature

// What the capture screen's collectors in impl/ui take.

/** How far the inner blur has gone (0-1). */
data class BlurProgress(val progress: Double)

/** Where the debug drawing goes: its scale and offset. */
data class DebugOverlayState(val scale: Float, val x: Float, val y: Float)

/** The face frame to draw, in preview pixels. */
data class FrameState(val rect: Rect)

sealed class LivenessState {
    object Unknown : LivenessState()
    data class Finished(val isSuccess: Boolean) : LivenessState()
    data class DebugOverlay(val faceBounds: RectF?, val gazeVector: Vector?, val landmarks: List<PointF>, val headPose: FaceFeature.Pose?) : LivenessState()
    object HideDebugOverlay : LivenessState()
    object FaceFound : LivenessState()
    object SupplementaryFrame : LivenessState()
}

sealed class ScreenState {
    object Reset : ScreenState()
    object SupplementaryFrame : ScreenState()
    object StopFlashing : ScreenState()
    /** Screen brightness 0-1; null leaves it. */
    data class Brightness(val value: Float?) : ScreenState()
    /** An image over the preview; null hides it. */
    data class Overlay(val bitmap: Bitmap?) : ScreenState()
}
