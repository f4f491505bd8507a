package com.jallelor.sdk.result

/**
 * Paces the liveness scanner's processed frames: one may follow each frame the guidance asked
 * for, once the session is known.
 */
internal class ResultHolder {
    private var sessionId: String? = null
    private var pending = false

    @Synchronized
    fun setSessionId(id: String) {
        sessionId = id
    }

    @Synchronized
    fun markFrameReceived() {
        pending = true
    }

    @Synchronized
    fun canProcess(): Boolean = (sessionId != null && pending).also { if (it) pending = false }
}
