package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.events.StatusEvent

internal object PublicEqualsComparator {
    /**
     * Identity, not equals: equal but distinct events count as different.
     */
    fun isSameInstance(public1: StatusEvent, public2: StatusEvent): Boolean = public1 === public2
}
