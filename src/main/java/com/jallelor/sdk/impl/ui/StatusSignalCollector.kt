/*
 * Applies each non-null status event to the activity's state on the main dispatcher and changes
 * nothing else.
 */
package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.events.StatusEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class StatusSignalCollector(
    private val scope: CoroutineScope,
    private val activity: FullScreenActivity
) : FlowCollector<StatusEvent?> {
    override suspend fun emit(value: StatusEvent?) {
        // Null is dropped. Unlike ResultSignalCollector, activeFlow is never touched here.
        if (value != null) {
            // The switch is needed because setState updates activity state, and emit returns only
            // once that update is done.
            withContext(Dispatchers.Main) {
                statusSignalBlock(activity, value)
            }
        }
    }
}
