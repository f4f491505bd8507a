/*
 * Forwards log messages to Android's log. Overloads without a tag log under the SDK's own TAG,
 * while i, w and e always take a tag from the caller.
 */
package com.ixrerex.commons.log

/** The SDK's logger: hands on to Android's log, under the SDK's tag when the caller gives none. */
object Log {
    private const val TAG = "Ixrerex"

    @JvmStatic fun v(message: String) = v(TAG, message)
    @JvmStatic fun v(tag: String, message: String) { android.util.Log.v(tag, message) }
    @JvmStatic fun d(message: String) = d(TAG, message)
    @JvmStatic fun d(tag: String, message: String) { android.util.Log.d(tag, message) }
    @JvmStatic fun i(tag: String, message: String) { android.util.Log.i(tag, message) }
    @JvmStatic fun w(tag: String, message: String) { android.util.Log.w(tag, message) }
    @JvmStatic fun w(tag: String, message: String, t: Throwable?) { android.util.Log.w(tag, message, t) }
    @JvmStatic fun e(tag: String, message: String) { android.util.Log.e(tag, message) }
    @JvmStatic fun e(tag: String, message: String, t: Throwable?) { android.util.Log.e(tag, message, t) }
    /**
     * Uses the throwable's message as the log text; it may be null. The stack trace is logged with
     * it.
     */
    @JvmStatic fun e(tag: String, t: Throwable) { android.util.Log.e(tag, t.message, t) }
    /**
     * Logs only the throwable, at warning level, under TAG.
     */
    @JvmStatic fun printStackTrace(t: Throwable) { android.util.Log.w(TAG, t) }
    /**
     * Puts the calling thread's name in brackets before the message, e.g. "[main] started", and
     * logs it verbosely under TAG.
     */
    @JvmStatic fun logThreadInfoWithMessage(message: String) = v(TAG, "[${Thread.currentThread().name}] $message")
}
