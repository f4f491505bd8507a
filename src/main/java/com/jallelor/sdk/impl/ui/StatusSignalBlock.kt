/*
 * Maps a StatusEvent to a signal with StatusEventMapper and sets it as the activity's state.
 */
package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.events.StatusEvent
import com.jallelor.sdk.events.StatusEventMapper

internal suspend fun statusSignalBlock(
    activity: FullScreenActivity,
    value: StatusEvent
) {
    activity.setState(StatusEventMapper.toSignal(value))
}
