package com.jallelor.sdk.display

import android.content.Context
import android.content.res.Configuration

/** The liveness guidance overlay is drawn in portrait only. */
internal class OrientationProvider(private val context: Context) {
    val isOverlayEnabled: Boolean
        get() = context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
}
