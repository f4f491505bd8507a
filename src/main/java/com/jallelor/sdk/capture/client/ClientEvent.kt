package com.jallelor.sdk.capture.client

import com.jallelor.sdk.core.exception.JalleLorException

/** What the camera side reports to the session. */
sealed class ClientEvent

class ErrorEvent(val value: JalleLorException) : ClientEvent()
