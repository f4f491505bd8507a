/*
 * Turns a UiCommand into an activity action: Start emits true on startedFlow, and Close closes the
 * UI.
 */
package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.events.UiCommand

internal suspend fun uiCommandBlock(
    activity: FullScreenActivity,
    state: UiCommand
) {
    when (state) {
        is UiCommand.Start -> {
            activity.startedFlow.emit(true)
        }

        is UiCommand.Close -> {
            activity.closeUi()
        }
    }
}
