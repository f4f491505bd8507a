/*
 * Packs frame state, preview size and rotation into the triple shape that FrameSizeCollector
 * consumes.
 */
package com.jallelor.sdk.impl.ui

import android.util.Size
import com.jallelor.sdk.model.FrameState

internal fun bindFrameArgs(
    frameState: FrameState,
    previewSize: Size,
    rotation: Int,
): Triple<FrameState, Size, Int> {
    return Triple(frameState, previewSize, rotation)
}
