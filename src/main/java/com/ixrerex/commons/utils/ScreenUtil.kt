package com.ixrerex.commons.utils

import android.content.Context
import android.content.res.Resources
import kotlin.math.roundToInt

object ScreenUtil {
    /** Density-independent pixels in pixels of the context's display (the system's without a context). */
    @JvmStatic
    fun dpToPx(context: Context?, dp: Int): Int =
        (dp * (context?.resources ?: Resources.getSystem()).displayMetrics.density).roundToInt()
}
