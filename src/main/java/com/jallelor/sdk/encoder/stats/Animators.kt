/*
 * Builds ValueAnimators that pass each animated value to a caller's lambda. None of them are
 * started here, so callers must call start themselves. The circle path builder reuses the float
 * builder: it turns a y sweep into points on a circle and flips the sign of x on each repeat.
 */
package com.jallelor.sdk.encoder.stats

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.PointF
import android.view.animation.AccelerateDecelerateInterpolator
import kotlin.math.sqrt

object Animators {

    fun createFloatAnimator(
        start: Float,
        stop: Float,
        duration: Long,
        repeatCount: Int = 0,
        repeatMode: Int = ValueAnimator.RESTART,
        onFloatUpdate: (Float) -> Unit
    ): ValueAnimator {
        val animator = ValueAnimator.ofFloat(start, stop).setDuration(duration)
        // Repeat settings are applied only for a positive count or INFINITE (-1). Zero or any
        // other negative count leaves the animator's own repeat defaults.
        if (repeatCount > 0 || repeatCount == ValueAnimator.INFINITE) {
            animator.repeatCount = repeatCount
            animator.repeatMode = repeatMode
        }
        animator.addUpdateListener { onFloatUpdate(it.animatedValue as Float) }
        return animator
    }

    fun createIntAnimator(
        start: Int,
        stop: Int,
        duration: Long,
        repeatCount: Int = 0,
        repeatMode: Int = ValueAnimator.RESTART,
        onIntUpdate: (Int) -> Unit
    ): ValueAnimator {
        val animator = ValueAnimator.ofInt(start, stop).setDuration(duration)
        if (repeatCount > 0 || repeatCount == ValueAnimator.INFINITE) {
            animator.repeatCount = repeatCount
            animator.repeatMode = repeatMode
        }
        animator.addUpdateListener { onIntUpdate(it.animatedValue as Int) }
        return animator
    }

    fun createArgbAnimator(start: Int, stop: Int, duration: Long, onValueUpdate: (Int) -> Unit): ValueAnimator {
        val animator = ValueAnimator.ofArgb(start, stop).setDuration(duration)
        // The colour sweep always eases in and out and never repeats.
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.addUpdateListener { onValueUpdate(it.animatedValue as Int) }
        return animator
    }

    fun createCirclePathAnimator(radius: Float, duration: Long, onValueUpdate: (PointF) -> Unit, onEnd: () -> Unit): ValueAnimator {
        // y runs from radius to -radius and x is derived from the circle equation, which traces
        // one half of the circle; every repeat flips the sign of x to trace the other half.

        var direction = 1f
        // Repeat count 2 with REVERSE gives three runs: down the x>0 half, up the x<0 half, then
        // down the x>0 half again. With radius 10 and y 6, x is 8.
        val animator = createFloatAnimator(radius, radius * -1f, duration, 2, ValueAnimator.REVERSE) { y ->
            // radius**2 = x**2 + y**2 => x = sqrt(radius**2 - y**2)
            val x = sqrt(radius * radius - y * y)
            onValueUpdate(PointF(x * direction, y))
        }
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationRepeat(animation: Animator) {
                // direction is captured by both lambdas, so each repeat switches the sign used by
                // all later updates.
                direction *= -1f
            }

            // Also fires after cancel, because onAnimationEnd follows cancellation too.
            override fun onAnimationEnd(animation: Animator) {
                onEnd()
            }
        })
        return animator
    }
}
