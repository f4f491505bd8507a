package com.jallelor.sdk.events

import com.jallelor.sdk.core.exception.JalleLorException

/** How the capture screen ended. */
sealed class ViewEvent {
    class Error(val value: JalleLorException) : ViewEvent()
    object Aborted : ViewEvent()
    object Cancelled : ViewEvent()
    /** The screen closed (after the session ended, or as the scan finished). */
    object Closed : ViewEvent()
}
