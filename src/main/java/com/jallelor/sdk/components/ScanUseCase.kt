package com.jallelor.sdk.components

/** A session's run: [start] it, [cancel] it on the app's behalf, [stop] it to release what it holds. */
interface ScanUseCase {
    fun start()
    fun cancel()
    fun stop()
}
