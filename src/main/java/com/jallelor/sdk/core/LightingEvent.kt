package com.jallelor.sdk.core

/** What the lighting check asks of the camera. */
sealed class LightingEvent {
    /** Lock the exposure for a run of analysed frames. */
    object TakePhotoAndLockExposure : LightingEvent()
    data class SetExposureLocked(val locked: Boolean) : LightingEvent()
    data class Error(val throwable: Throwable) : LightingEvent()
    /** GPA: flashing is about to start. */
    object Prepare : LightingEvent()
    /** GPA: the flashes run. */
    data class Flashing(val enabled: Boolean) : LightingEvent()
}
