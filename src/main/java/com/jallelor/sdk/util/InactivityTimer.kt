package com.jallelor.sdk.util

import android.os.Handler
import android.os.Looper

/**
 * Calls [onTimeout] on the main thread after [timeoutMillis], once or, when [repeat], every
 * [timeoutMillis] until stopped.
 */
internal class InactivityTimer(private val timeoutMillis: Long, private val repeat: Boolean, private val onTimeout: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            onTimeout()
            if (repeat) handler.postDelayed(this, timeoutMillis)
        }
    }

    init {
        handler.postDelayed(tick, timeoutMillis)
    }

    fun stop() {
        handler.removeCallbacks(tick)
    }
}
