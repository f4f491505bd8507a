/*
 * Handles each non-null result event by marking the UI as not started and then applying the
 * event's signal on the main thread.
 */
package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.events.ResultEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class ResultSignalCollector(
    private val scope: CoroutineScope,
    private val activity: FullScreenActivity
) : FlowCollector<ResultEvent?> {
    override suspend fun emit(value: ResultEvent?) {
        if (value == null) return
        // This runs in the caller's context before the switch, so startedFlow observers see false
        // before the state changes.
        activity.startedFlow.emit(false)
        withContext(Dispatchers.Main) {
            resultSignalBlock(activity, value)
        }
    }
}
