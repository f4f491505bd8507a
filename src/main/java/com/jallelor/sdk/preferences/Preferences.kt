package com.jallelor.sdk.preferences

import android.content.Context

/**
 * The SDK's own settings. Debugging is enabled when the host app is debuggable; the debug overlay
 * switch is kept across sessions.
 */
internal class Preferences(private val context: Context) {
    private val preferences = context.getSharedPreferences("jallelor_sdk", Context.MODE_PRIVATE)

    val isDebugEnabled: Boolean
        get() = context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0

    val isDebugOverlayEnabled: Boolean
        get() = isDebugEnabled && preferences.getBoolean(DEBUG_OVERLAY, false)

    fun setDebugOverlayEnabled(enabled: Boolean) {
        preferences.edit().putBoolean(DEBUG_OVERLAY, enabled).apply()
    }

    private companion object {
        const val DEBUG_OVERLAY = "debug_overlay"
    }
}
