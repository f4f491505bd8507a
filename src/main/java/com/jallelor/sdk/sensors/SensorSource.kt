package com.jallelor.sdk.sensors

/** The motion sensors a session listens to. */
interface SensorSource {
    fun stop()
}
