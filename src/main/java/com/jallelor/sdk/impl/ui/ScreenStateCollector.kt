/*
 * Applies each screen state to the activity on the main thread. Depending on the state, it resets
 * the renderer or stops its flash, shows the supplementary frame prompt, sets the window
 * brightness, or shows or hides a histogram bitmap. A null brightness or a null bitmap each gets
 * its own handling below.
 */
package com.jallelor.sdk.impl.ui

import android.view.View
import com.jallelor.sdk.impl.ui.FullScreenActivity.PromptState
import com.jallelor.sdk.model.ScreenState
import com.jallelor.sdk.encoder.stats.setScreenBrightness
import com.jallelor.sdk.encoder.stats.simpleNameOf
import java.util.Objects
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class ScreenStateCollector(
    private val scope: CoroutineScope,
    private val activity: FullScreenActivity,
) : FlowCollector<ScreenState> {

    override suspend fun emit(value: ScreenState) {
        // Results are discarded.
        Objects.toString(value)
        // Both branches call simpleNameOf(scope) the same way, whatever the state's type.
        if (value is ScreenState.Overlay) {
            simpleNameOf(scope)
        } else {
            simpleNameOf(scope)
        }
        withContext(Dispatchers.Main) {
            when (value) {
                is ScreenState.Reset -> activity.rendererView.reset()
                is ScreenState.SupplementaryFrame -> activity.setState(PromptState.GPA_SUPPLEMENTARY_FRAME)
                is ScreenState.StopFlashing -> activity.rendererView.stopFlash()
                is ScreenState.Brightness -> value.value?.let { activity.window.setScreenBrightness(it) }
                is ScreenState.Overlay -> {
                    value.bitmap.let { bitmap ->
                        if (bitmap == null) {
                            // A null bitmap hides the histogram view with INVISIBLE, which keeps
                            // its layout space, rather than clearing its image.
                            activity.imageHistogramView.visibility = View.INVISIBLE
                        } else {
                            activity.imageHistogramView.visibility = View.VISIBLE
                            activity.imageHistogramView.setImageBitmap(bitmap)
                            activity.imageHistogramView.destroyDrawingCache()
                        }
                    }
                }
            }
        }
    }
}
