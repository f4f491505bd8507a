package com.ixrerex.core.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import java.util.Collections
import java.util.Locale

/** A list that may be changed from several threads. */
fun <T> concurrentMutableListOf(): MutableList<T> = Collections.synchronizedList(mutableListOf())

/** The locale as a BCP 47 tag, e.g. "de-DE". */
fun Locale.getBcp47(): String = toLanguageTag()

object LocaleUtil {
    /** The first locale of the context's configuration, or null when it has none. */
    @JvmStatic
    fun getLocale(context: Context): Locale? = context.resources.configuration.locales.let { if (it.isEmpty) null else it[0] }
}

@Suppress("ClassName")
object deviceUtil {
    @JvmStatic
    fun isDarkModeActive(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    @JvmStatic
    fun isDebug(context: Context): Boolean = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}
