/*
 * Signals countdown completion by emitting Unit on the session observer's countdown flow.
 */
package com.jallelor.sdk.impl.ui


internal suspend fun countdownFinished(activity: FullScreenActivity) {
    activity.sessionObserver.countdownFinishedFlow.emit(Unit)
}
