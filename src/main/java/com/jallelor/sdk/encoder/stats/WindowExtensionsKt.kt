/*
 * Window helpers that toggle the keep-screen-on flag and set brightness through the layout
 * attributes.
 */
package com.jallelor.sdk.encoder.stats

import android.view.Window
import android.view.WindowManager

internal fun Window.setKeepScreenOn(keepOn: Boolean) {
    if (keepOn) addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    else clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}

internal fun Window.setScreenBrightness(screenBrightness: Float) {
    // Assigning attributes back makes the window apply the change.
    attributes = attributes.apply { this.screenBrightness = screenBrightness }
}

internal fun Window.setFullBrightness(enabled: Boolean) {
    // -1 removes the override, so the system brightness applies again.
    attributes = attributes.apply { if (enabled) screenBrightness = 1.0f else screenBrightness = -1.0f }
}
