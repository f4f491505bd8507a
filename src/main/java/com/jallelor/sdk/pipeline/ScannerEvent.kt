package com.jallelor.sdk.pipeline

import android.graphics.Rect

/** What the liveness scanner tells the capture screen. */
sealed class ScannerEvent {
    /** The user is being guided along the path (or no longer is). */
    data class Active(val isGuiding: Boolean) : ScannerEvent()
    object Ready : ScannerEvent()
    /** The guidance overlay: the whole path, the part done, the handle to follow, the area it is drawn in. */
    data class Overlay(val fixedPath: Rect?, val activePath: Rect?, val handle: Rect?, val clipArea: Rect?) : ScannerEvent()
    object NoOverlay : ScannerEvent()
    object Processing : ScannerEvent()
    object Finished : ScannerEvent()
}
