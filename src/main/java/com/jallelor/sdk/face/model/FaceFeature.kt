package com.jallelor.sdk.face.model

import android.graphics.RectF

/**
 * A face found in a frame: its bounds in frame pixels and its size relative to the frame (face
 * width over frame width).
 */
data class FaceFeature(val faceBounds: RectF, val normalizedSize: Double)
