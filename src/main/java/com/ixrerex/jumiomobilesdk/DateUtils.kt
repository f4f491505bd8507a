/*
 * Formats a Date as a UTC timestamp to the minute.
 */
package com.ixrerex.jumiomobilesdk

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun Date.getIso8601String(): String {
    val tz = TimeZone.getTimeZone("UTC")
    // Z is a quoted literal, so the suffix never reflects an offset; seconds are dropped.
    val df: DateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.ROOT).apply { timeZone = tz }
    return df.format(this)
}
