package com.jallelor.sdk.logging

import android.util.Log

/** The SDK's log; messages below [level] are dropped. */
object IPLog {
    @Volatile
    var level: Int = Log.WARN

    fun w(tag: String, message: String?) {
        if (level <= Log.WARN) Log.w(tag, message ?: "")
    }

    fun e(tag: String, message: String?) {
        if (level <= Log.ERROR) Log.e(tag, message ?: "")
    }
}
