package com.jallelor.sdk.debug

import android.content.Context
import com.jallelor.sdk.preferences.Preferences

/** The debug switches a scanner reads; both need a debuggable host app. */
internal class DebugOutput(context: Context) {
    private val preferences = Preferences(context)
    private val settings = context.getSharedPreferences("jallelor_sdk", Context.MODE_PRIVATE)

    fun isEnabled(): Boolean = preferences.isDebugOverlayEnabled

    /** Flashing starts without a valid lighting check (the "force_flashing" setting). */
    fun isFlashingForced(): Boolean = preferences.isDebugEnabled && settings.getBoolean("force_flashing", false)
}
