package ixrerex.dui

import androidx.core.text.HtmlCompat

/** Helper method to create Styled String from HTML String. */
fun fromHtml(source: String?): CharSequence {
    // Null input gives an empty string, never null.
    return source?.let {
        HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY)
    } ?: ""
}
