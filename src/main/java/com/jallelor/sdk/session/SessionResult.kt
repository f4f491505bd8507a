package com.jallelor.sdk.session

import com.jallelor.sdk.core.exception.JalleLorException

/** How the capture screen ended, as it reports it to the session. */
sealed class SessionResult {
    object Closed : SessionResult()
    object Cancelled : SessionResult()
    data class Error(val value: JalleLorException) : SessionResult()
}
