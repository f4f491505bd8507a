/*
 * Passes each frame state, preview size and device rotation to the renderer so it can update its
 * frame.
 */
package com.jallelor.sdk.impl.ui

import android.util.Size
import com.jallelor.sdk.model.FrameState
import kotlinx.coroutines.flow.FlowCollector

internal class FrameSizeCollector(
    private val activity: FullScreenActivity,
) : FlowCollector<Triple<FrameState, Size, Int>> {
    override suspend fun emit(value: Triple<FrameState, Size, Int>) {
        val (frameState, previewSize, deviceRotation) = value
        // Only the frame state's rect is used.
        activity.rendererView.updateFrame(frameState.rect, previewSize, deviceRotation)
    }
}
