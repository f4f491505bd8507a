package com.jallelor.sdk.ui.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.jallelor.sdk.encoder.stats.Animators
import com.jallelor.sdk.encoder.stats.RectFitter
import com.jallelor.sdk.face.FaceEvent

/**
 * The oval the face is placed in: the surround colour covers the screen outside it, and its rim
 * takes the foreground colour, or the end colour once the face is ready.
 */
internal class HovalayView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val surroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 12f
    }
    private var foregroundColor = Color.WHITE
    private var endColor = Color.GREEN
    private var ovalScale = 1f
    private var flashing = false
    var faceEvent: FaceEvent? = null
        private set
    private val animators = mutableListOf<ValueAnimator>()

    /** The oval's box, placed as RectFitter fits the screen. */
    val oval: RectF
        get() = RectFitter.centeredFit(width, height).apply {
            inset(width() * (1 - ovalScale) / 2, height() * (1 - ovalScale) / 2)
        }

    /** The rim's colour now. */
    val rimColor: Int get() = if (faceEvent == FaceEvent.READY) endColor else foregroundColor

    fun setSurroundColor(color: Int) {
        surroundPaint.color = color
        invalidate()
    }

    fun setHovalEndColor(color: Int) {
        endColor = color
        invalidate()
    }

    fun setForegroundGColor(color: Int) {
        foregroundColor = color
        invalidate()
    }

    fun setFaceEvent(event: FaceEvent) {
        faceEvent = event
        invalidate()
    }

    fun resetHoval() {
        stopAll()
        ovalScale = 1f
        faceEvent = null
        startStartingAnimation()
    }

    /** While flashing, the whole screen shows the flash and the oval is not drawn. */
    fun resetFlashing() {
        stopAll()
        flashing = true
        invalidate()
    }

    /** Pulses the oval until the countdown stops it. */
    private fun startStartingAnimation() {
        animators += Animators.createFloatAnimator(1f, 0.95f, 500L, ValueAnimator.INFINITE, ValueAnimator.REVERSE) {
            ovalScale = it
            invalidate()
        }.also { it.start() }
    }

    fun stopStartingAnimation() {
        stopAll()
        ovalScale = 1f
        invalidate()
    }

    fun stopAll() {
        animators.toList().forEach { it.cancel() }
        animators.clear()
    }

    /** Shrinks the oval after [delay] ms over [duration] ms; [onStart] runs first, [onEnd] last. */
    fun animateEnd(onStart: () -> Unit, onEnd: () -> Unit, duration: Long, delay: Long) {
        stopAll()
        onStart()
        animators += Animators.createFloatAnimator(1f, 0f, duration) {
            ovalScale = it
            invalidate()
        }.apply {
            startDelay = delay
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    onEnd()
                }
            })
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (flashing) return
        val path = Path().apply {
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            addOval(oval, Path.Direction.CW)
        }
        canvas.drawPath(path, surroundPaint)
        rimPaint.color = rimColor
        canvas.drawOval(oval, rimPaint)
    }
}
