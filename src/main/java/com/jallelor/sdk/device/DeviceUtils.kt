/*
 * Decides a device is a tablet when the screen-size bucket in its current configuration is large
 * or extra-large.
 */
package com.jallelor.sdk.device

import android.content.Context
import android.content.res.Configuration

internal object DeviceUtils {
    /** A large or extra-large screen. */
    fun isTablet(context: Context): Boolean =
        (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
}
