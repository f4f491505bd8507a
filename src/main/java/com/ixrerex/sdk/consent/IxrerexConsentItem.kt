package com.ixrerex.sdk.consent

import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.URLSpan
import com.ixrerex.sdk.enums.IxrerexConsentType
import ixrerex.dui.fromHtml

/** One consent the user is shown: its HTML text (with links) and how it is given. */
class IxrerexConsentItem(val text: String, val type: IxrerexConsentType) {

    /** The text with its links drawn in the given colour. */
    fun spannedTextWithLinkColor(linkColor: Int): CharSequence {
        val spanned = SpannableString(fromHtml(text))
        for (span in spanned.getSpans(0, spanned.length, URLSpan::class.java)) {
            val start = spanned.getSpanStart(span)
            val end = spanned.getSpanEnd(span)
            spanned.removeSpan(span)
            spanned.setSpan(object : URLSpan(span.url) {
                override fun updateDrawState(paint: TextPaint) {
                    super.updateDrawState(paint)
                    paint.color = linkColor
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spanned
    }
}
