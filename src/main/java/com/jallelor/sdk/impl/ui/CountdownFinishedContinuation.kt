package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.model.CountdownEvent

/**
 * This suspends, so callers must run it inside a coroutine.
 */
internal suspend fun countdownFinished(activity: FullScreenActivity) {
    activity.eventSource.countdownFlow().emit(CountdownEvent.COUNTDOWN_COMPLETE)
}
