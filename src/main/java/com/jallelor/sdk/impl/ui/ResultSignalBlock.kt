/*
 * Maps a ResultEvent to a signal with ResultEventMapper and sets it as the activity's state.
 */
package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.events.ResultEvent
import com.jallelor.sdk.events.ResultEventMapper

internal suspend fun resultSignalBlock(
    activity: FullScreenActivity,
    value: ResultEvent
) {
    activity.setState(ResultEventMapper.toSignal(value))
}
