/*
 * Lets scan code switch the window's keep-screen-on flag and full brightness on or off through
 * Window extension helpers.
 */
package com.jallelor.sdk.device

import android.view.Window
import com.jallelor.sdk.encoder.stats.setFullBrightness
import com.jallelor.sdk.encoder.stats.setKeepScreenOn

/** The window settings a scan needs. */
internal class WindowController(private val window: Window) {
    fun keepScreenOn(enabled: Boolean) = window.setKeepScreenOn(enabled)

    fun fullBrightness(enabled: Boolean) = window.setFullBrightness(enabled)
}
