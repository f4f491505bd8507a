package com.jallelor.sdk.debug

import java.util.Locale

/** Number formats for the debug overlay. */
object DebugFormat {
    @JvmStatic
    fun format(value: Double): String = String.format(Locale.US, "%.3f", value)

    @JvmStatic
    fun formatCompact(value: Double): String = String.format(Locale.US, "%.2g", value)
}
