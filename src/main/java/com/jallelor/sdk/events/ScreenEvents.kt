package com.jallelor.sdk.events

import com.jallelor.sdk.impl.ui.FullScreenActivity.PromptState

/** How a liveness scan ended, for the screen. */
enum class ResultEvent { SUCCESS, FAILURE }

/** Whether the liveness scan is running, for the screen. */
enum class StatusEvent { SCANNING, STOPPED }

internal object ResultEventMapper {
    fun toSignal(event: ResultEvent): PromptState =
        if (event == ResultEvent.SUCCESS) PromptState.LIVENESS_FINISH else PromptState.LIVENESS_STOP_SCAN
}

internal object StatusEventMapper {
    fun toSignal(event: StatusEvent): PromptState =
        if (event == StatusEvent.SCANNING) PromptState.LIVENESS_SCAN else PromptState.LIVENESS_STOP_SCAN
}

/** What the session tells the screen: its start, or to close. */
sealed class UiCommand {
    object Start : UiCommand()
    object Close : UiCommand()
}
