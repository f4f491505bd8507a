package com.ixrerex.core

import android.content.Context
import android.content.ContextWrapper
import android.content.res.TypedArray
import android.util.TypedValue

/** The context the SDK's views and extraction clients run in: the host's context. */
open class MobileContext(base: Context) : ContextWrapper(base) {

    /**
     * The values of [attrs] in a customization style, by attribute: the style that the theme names through
     * [attrRes], else [styleRes]. [read] reads the value at an index of the style's typed array.
     */
    fun getCustomizations(styleRes: Int, attrRes: Int, attrs: IntArray, read: (TypedArray, Int) -> Int): Map<Int, Int> {
        val value = TypedValue()
        val style = if (theme.resolveAttribute(attrRes, value, true)) value.data else styleRes
        val typedArray = obtainStyledAttributes(style, attrs)
        try {
            return attrs.indices.associate { attrs[it] to read(typedArray, it) }
        } finally {
            typedArray.recycle()
        }
    }
}
