package com.jallelor.sdk.core

/** What the GPA scanner asks of the capture screen. */
sealed class GpaViewAction {
    object StartFlashing : GpaViewAction()
    object FadeOut : GpaViewAction()
    /** A supplementary frame was captured. */
    object CaptureFrame : GpaViewAction()
    data class Lux(val value: Double) : GpaViewAction()
    /** The lighting check's quality score, for the debug view. */
    data class Diagnostics(val quality: Double?) : GpaViewAction()
}
