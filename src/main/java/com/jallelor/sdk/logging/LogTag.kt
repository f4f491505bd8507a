package com.jallelor.sdk.logging

import com.jallelor.sdk.encoder.stats.simpleNameOf

/** The tag a class logs under. */
internal fun Any.logTag(): String = simpleNameOf(this)

/** Notes (verbose) that a scanner passes a frame on for processing. */
internal fun logProcessingFrame(owner: Any) {
    android.util.Log.v(owner.logTag(), "Processing frame")
}
