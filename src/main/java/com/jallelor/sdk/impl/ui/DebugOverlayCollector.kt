/*
 * Applies each debug overlay state on the main thread to two views: the renderer's debug transform
 * and the overlay's marker position.
 */
package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.model.DebugOverlayState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class DebugOverlayCollector(
    private val activity: FullScreenActivity,
) : FlowCollector<DebugOverlayState> {
    override suspend fun emit(value: DebugOverlayState) {
        withContext(Dispatchers.Main) {
            activity.rendererView.setDebugTransform(value.scale, value.x, value.y)
            // Uses the same x and y as the renderer transform above.
            activity.binding.livenessDebugOverlay.setDebugPosition(value.x, value.y)
        }
    }
}
