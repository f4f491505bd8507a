/*
 * Starts the activity's flow observation in the given coroutine scope.
 */
package com.jallelor.sdk.impl.ui

import kotlinx.coroutines.CoroutineScope

internal suspend fun observeLaunchBlock(
    scope: CoroutineScope,
    activity: FullScreenActivity
) {
    activity.initFlows(scope)
}
