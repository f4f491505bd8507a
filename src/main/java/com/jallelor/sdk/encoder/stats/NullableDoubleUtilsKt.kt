/*
 * Compares two optional doubles within a tolerance: two nulls match, and a single null never does.
 */
package com.jallelor.sdk.encoder.stats

internal fun isWithinTolerance(a: Double?, b: Double?, tolerance: Double) =
    if (a == null || b == null) {
        a == null && b == null
    } else {
        kotlin.math.abs(a - b) <= tolerance
    }
