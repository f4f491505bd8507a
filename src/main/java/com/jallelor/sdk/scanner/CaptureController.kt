package com.jallelor.sdk.scanner

/** Whether a GPA scan captures supplementary frames: only when the claim enables them, once started. */
internal class CaptureController {
    @Volatile
    private var enabled = false
    @Volatile
    private var started = false

    fun configure(supplementaryEnabled: Boolean) {
        enabled = supplementaryEnabled
    }

    fun start() {
        started = true
    }

    fun isStarted(): Boolean = enabled && started
}
