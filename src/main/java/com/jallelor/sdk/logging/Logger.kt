package com.jallelor.sdk.logging

/** The session's handle on the log level (android.util.Log priorities) that [IPLog] writes at or above. */
class Logger {
    var level: Int
        get() = IPLog.level
        set(value) {
            IPLog.level = value
        }
}
