package com.jallelor.sdk.telemetry

import android.graphics.Bitmap

/** Result info from a successful attempt. */
data class SuccessResult(val frame: Bitmap?)
