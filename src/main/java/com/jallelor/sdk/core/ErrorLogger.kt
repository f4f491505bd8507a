package com.jallelor.sdk.core

/** Trace points of the streaming path; nothing is recorded. */
enum class LogLevel { AND6, AND7, AND8 }

enum class LogLevel2 { AND5 }

object ErrorLogger {
    fun log(level: Any) {
    }
}
