/*
 * Wraps a Boolean flow so that its collectors receive only the true emissions, by routing each
 * upstream value through a FilterCollector.
 */
package com.jallelor.sdk.impl.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FilterFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Nothing is cached, so each collect call subscribes to the upstream flow again.
        upstream.collect(FilterCollector(collector))
    }
}
