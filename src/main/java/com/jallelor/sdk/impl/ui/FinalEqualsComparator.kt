package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.events.ResultEvent

internal object FinalEqualsComparator {
    /**
     * Identity, not equals: equal but distinct events count as different.
     */
    fun isSameInstance(final1: ResultEvent, final2: ResultEvent): Boolean = final1 === final2
}
