/*
 * Helpers that load a Typeface from a font resource or an asset path and set it on a TextView.
 */
package com.jallelor.sdk.util

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView

internal fun typefaceFromResource(context: Context, resId: Int): Typeface? = context.resources.getFont(resId)

internal fun typefaceFromAsset(context: Context, path: String): Typeface? = Typeface.createFromAsset(context.assets, path)

internal fun applyTypeface(textView: TextView, typeface: Typeface) {
    textView.typeface = typeface
}
