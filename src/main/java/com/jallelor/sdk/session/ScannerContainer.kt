package com.jallelor.sdk.session

/** Runs the claim's scanner over the camera frames. */
interface ScannerContainer {
    fun start()
    fun stop()
}
