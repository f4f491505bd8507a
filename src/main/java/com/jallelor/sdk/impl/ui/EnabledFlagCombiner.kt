/*
 * Combines two flags, giving true only when the first is set and the second is clear.
 */
package com.jallelor.sdk.impl.ui

internal fun bindFlags(
    firstFlag: Boolean,
    secondFlag: Boolean,
): Boolean {
    return firstFlag && !secondFlag
}
