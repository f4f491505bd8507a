package com.jallelor.sdk.core

/** What the GPA scanner tells the camera around the flashes. */
sealed class CameraAction {
    /** Flashing is about to start. */
    object Prepare : CameraAction()
    data class Flashing(val enabled: Boolean) : CameraAction()
}
