/*
 * Immutable integer rectangle that can be serialized, written to JSON with left, right, top and
 * bottom keys, or turned into an Android Rect.
 */
package com.ixrerex.core.extraction

import android.graphics.Rect

import java.io.Serializable

import org.json.JSONObject

internal data class IxrerexRect(
    val left: Int = 0,
    val top: Int = 0,
    val right: Int = 0,
    val bottom: Int = 0
) : Serializable {

    fun width(): Int {
        return right - left
    }

    fun height(): Int {
        return bottom - top
    }

    fun toJson(): JSONObject {
        return JSONObject().put("left", left).put("right", right).put("top", top)
            .put("bottom", bottom)
    }

    /**
     * Only all four edges at zero count as empty, so a zero-size rectangle such as (5,5,5,5) is
     * not empty.
     */
    val isEmpty: Boolean
        get() = left == 0 && top == 0 && right == 0 && bottom == 0

    fun toRect(): Rect =
        Rect(left, top, right, bottom)
}
