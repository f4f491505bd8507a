package com.jallelor.sdk.capture

/** The session's camera, from the use case's side. */
interface CameraApi {
    fun stop()
}
