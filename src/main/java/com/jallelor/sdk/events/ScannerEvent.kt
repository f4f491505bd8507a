package com.jallelor.sdk.events

import com.jallelor.sdk.core.exception.JalleLorException

/** What the scanners report, and what the capture screen is told. */
sealed class ScannerEvent {
    class Error(val value: JalleLorException) : ScannerEvent()
    object CloseUi : ScannerEvent()
    object AbortUi : ScannerEvent()
}
