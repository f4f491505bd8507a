/*
 * Maps the rotation of the activity's default display to an Orientation; ROTATION_0 and any value
 * not listed become portrait, and 90, 180 and 270 map to the orientation with that angle.
 */
package com.jallelor.sdk.capture

import android.app.Activity
import android.view.Surface
import com.jallelor.sdk.cameray.Orientation

/** The orientation the activity's display is rotated to. */
internal object DisplayOrientation {
    fun detect(activity: Activity): Orientation = when (@Suppress("DEPRECATION") activity.windowManager.defaultDisplay.rotation) {
        Surface.ROTATION_90 -> Orientation.LANDSCAPE
        Surface.ROTATION_180 -> Orientation.REVERSE_PORTRAIT
        Surface.ROTATION_270 -> Orientation.REVERSE_LANDSCAPE
        else -> Orientation.PORTRAIT
    }
}
