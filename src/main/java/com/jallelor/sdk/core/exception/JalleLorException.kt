/*
 * The errors a session ends with: each subclass only fixes or passes on the text that becomes both
 * the reason and the exception message, with an optional cause.
 */
package com.jallelor.sdk.core.exception

import android.content.Context

/** Base of the errors a session ends with; [reason] is the text the app and the logs get. */
open class JalleLorException(context: Context, val reason: String, cause: Throwable? = null) :
    Exception(reason, cause) {
    /**
     * Uses the cause's toString as the reason, e.g. an IOException with the message "timeout"
     * gives "java.io.IOException: timeout".
     */
    constructor(context: Context, cause: Throwable) : this(context, cause.toString(), cause)
}

class UnexpectedErrorException : JalleLorException {
    constructor(context: Context, reason: String) : super(context, reason)
    constructor(context: Context, cause: Throwable) : super(context, cause)
}

class InvalidOptionsException(context: Context, reason: String) : JalleLorException(context, reason)

class CameraException : JalleLorException {
    constructor(context: Context, reason: String) : super(context, reason)
    constructor(context: Context, cause: Throwable) : super(context, cause)
}

class CameraPermissionException(context: Context) : JalleLorException(context, "Camera permission denied")

class NetworkException(context: Context, reason: String) : JalleLorException(context, reason)

class ServerException(context: Context, reason: String) : JalleLorException(context, reason)

/**
 * The fixed-text subclasses take only a context, so their reason is the same each time.
 */
class CaptureAlreadyActiveException(context: Context) :
    JalleLorException(context, "A session is already active")

class MultiWindowUnsupportedException(context: Context) :
    JalleLorException(context, "Multi-window mode is not supported")
