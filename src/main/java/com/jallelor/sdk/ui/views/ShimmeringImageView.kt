/*
 * Drives the view's alpha from a repeating, reversing float animator; stop cancels it and restores
 * full opacity.
 */
package com.jallelor.sdk.ui.views

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import com.jallelor.sdk.encoder.stats.Animators

/** The logo, pulsing its opacity while the shimmer runs. */
internal class ShimmeringImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    private var animator: ValueAnimator? = null

    fun startShimmer() {
        // Stopping first means a second startShimmer never leaves an earlier animator running.
        stop()
        animator = Animators.createFloatAnimator(1f, 0.4f, 800L, ValueAnimator.INFINITE, ValueAnimator.REVERSE) {
            alpha = it
        }.also { it.start() }
    }

    fun stop() {
        animator?.cancel()
        animator = null
        alpha = 1f
    }
}
