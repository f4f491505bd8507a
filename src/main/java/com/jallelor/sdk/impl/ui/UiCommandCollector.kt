/*
 * Runs each UiCommand through uiCommandBlock on the main dispatcher, so closeUi is called on the
 * main thread.
 */
package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.events.UiCommand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class UiCommandCollector(private val activity: FullScreenActivity) : FlowCollector<UiCommand> {
    override suspend fun emit(value: UiCommand) {
        withContext(Dispatchers.Main) {
            uiCommandBlock(activity, value)
        }
    }
}
