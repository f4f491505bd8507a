/*
 * Forwards each blur progress value to the activity's renderer on the main thread, inverting it
 * first.
 */
package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.model.BlurProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class BlurProgressCollector(
    private val activity: FullScreenActivity,
) : FlowCollector<BlurProgress> {
    override suspend fun emit(value: BlurProgress) {
        withContext(Dispatchers.Main) {
            // Inverts the progress, so a progress of 0.25 becomes an inner blur of 0.75.
            activity.rendererView.setInnerBlurProgress((1f - value.progress.toFloat()))
        }
    }
}
