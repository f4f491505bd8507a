package com.jallelor.sdk.events

import android.graphics.Rect
import com.jallelor.sdk.core.exception.JalleLorException

/** What the scanners report, and what the capture screen is told. */
sealed class ScannerEvent {
    class Error(val value: JalleLorException) : ScannerEvent()
    object CloseUi : ScannerEvent()
    object AbortUi : ScannerEvent()

    // The liveness scanner's word to the capture screen.
    /** The user is being guided along the path (or no longer is). */
    data class Active(val isGuiding: Boolean) : ScannerEvent()
    object Ready : ScannerEvent()
    /** The guidance overlay: the whole path, the part done, the handle to follow, the area it is drawn in. */
    data class Overlay(val fixedPath: Rect?, val activePath: Rect?, val handle: Rect?, val clipArea: Rect?) : ScannerEvent()
    object NoOverlay : ScannerEvent()
    object Processing : ScannerEvent()
    object Finished : ScannerEvent()
}
