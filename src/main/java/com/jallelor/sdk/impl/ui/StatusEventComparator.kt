/*
 * Compares status events by reference, so two distinct but equal events count as different.
 */
package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.events.StatusEvent

internal object StatusEventComparator {
    fun isSameInstance(previous: StatusEvent, current: StatusEvent): Boolean = previous === current
}
