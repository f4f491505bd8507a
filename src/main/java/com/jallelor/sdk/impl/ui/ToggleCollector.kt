/*
 * Closes the UI on every emission, whether the value is true or false.
 */
package com.jallelor.sdk.impl.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ToggleCollector(private val activity: FullScreenActivity) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        activity.closeUi()
    }
}
