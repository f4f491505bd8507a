package com.jallelor.sdk.pipeline

import android.graphics.Rect
import android.graphics.RectF

/** The face crop of a frame, in pixels and normalised to the frame. */
data class CropRequest(val cropRect: Rect, val cropRectFNormalised: RectF)
