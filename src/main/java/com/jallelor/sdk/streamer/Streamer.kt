package com.jallelor.sdk.streamer

/** Streams a session to the server; it runs the actions it is handed and reports [StreamerEvent]s. */
interface Streamer {
    fun stop()
}
