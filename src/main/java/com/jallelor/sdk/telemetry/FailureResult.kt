package com.jallelor.sdk.telemetry

import android.graphics.Bitmap
import com.jallelor.sdk.FailureReason

/** Result info from a failed attempt. */
data class FailureResult(val reason: FailureReason, val frame: Bitmap?)
