package com.ixrerex.commons.utils

import android.content.Context

object DeviceRotationManager {
    /** Tablets have a smallest screen width of 600 dp or more. */
    @JvmStatic
    fun isTabletDevice(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600
}
