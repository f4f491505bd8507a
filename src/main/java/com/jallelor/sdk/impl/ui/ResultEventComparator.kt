/*
 * Compares result events by reference, so two distinct but equal events count as different.
 */
package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.events.ResultEvent

internal object ResultEventComparator {
    fun isSameInstance(previous: ResultEvent, current: ResultEvent): Boolean = previous === current
}
