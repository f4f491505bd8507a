package com.jallelor.sdk.capture.client

import com.jallelor.sdk.core.exception.JalleLorException

/** What the camera side reports to the session. */
sealed class ClientEvent

class ErrorEvent(val value: JalleLorException) : ClientEvent()

/** The face's box in a captured frame, normalised to the frame (0-1). */
class FaceRect(val rect: android.graphics.RectF) : ClientEvent()
