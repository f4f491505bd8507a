/*
 * Applies each emitted preview size on the main dispatcher.
 */
package com.jallelor.sdk.impl.ui

import android.util.Size
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class PreviewSizeCollector(
    private val scope: CoroutineScope,
    private val activity: FullScreenActivity
) : FlowCollector<Size> {
    override suspend fun emit(size: Size) {
        // Emit suspends until the main-thread update finishes, so the upstream flow waits for each
        // size before sending the next one.
        withContext(Dispatchers.Main) {
            previewSizeBlock(activity, size)
        }
    }
}
