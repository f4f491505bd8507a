package com.jallelor.sdk.encoder

/** The session's video encoder. */
interface Encoder {
    fun stop()
}
