package com.jallelor.sdk.logging

/**
 * The SDK's log: [AndroidLogger] writes to Android's. [level] (an android.util.Log priority) is the
 * session's log level, below which [IPLog] drops messages.
 */
interface Logger {
    var level: Int
        get() = IPLog.level
        set(value) {
            IPLog.level = value
        }

    fun info(tag: String, message: String)
    fun error(tag: String, message: String)
    fun warn(tag: String, message: String, throwable: Throwable)
    fun error(tag: String, message: String, throwable: Throwable)
    fun verbose(tag: String, message: String)
    fun warn(tag: String, message: String)
    fun debug(tag: String, message: String)
}
