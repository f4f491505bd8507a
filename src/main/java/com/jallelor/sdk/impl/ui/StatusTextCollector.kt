/*
 * Shows each status string as the activity's title, but only while the debug overlay preference is
 * enabled.
 */
package com.jallelor.sdk.impl.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class StatusTextCollector(
    private val activity: FullScreenActivity,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The preference is read on each emission, so a toggle applies from the next string.
        if (activity.preferences.isDebugOverlayEnabled) {
            withContext(Dispatchers.Main) {
                activity.titleView.text = value
            }
        }
    }
}
