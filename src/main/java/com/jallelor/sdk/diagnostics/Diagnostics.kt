package com.jallelor.sdk.diagnostics

import android.util.Log
import com.jallelor.sdk.encoder.stats.simpleNameOf

/** Marks in the device log where a session's parts start. */
internal object Diagnostics {
    fun onStart(component: Any) {
        Log.d("Diagnostics", "${simpleNameOf(component)} started")
    }
}
