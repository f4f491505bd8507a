/*
 * Plays a looping help animation in a MotionLayout, in which a face behind an oval mask goes
 * through appear, align, focus, an optional flash and success states. configure() binds the
 * container and its child image views and must come first. start() then sets the first transition
 * and, after a 50 ms delay on the main looper, plays it. Each completed transition calls
 * onTransitionCompleted, which advances the shared phase field and plays the next transition while
 * running is true, so the cycle repeats until stop() snaps the layout back to the start constraint
 * set. applyCustomizations tints the views with a foreground color loaded at construction.
 */
package com.ixrerex.core.face

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import androidx.annotation.VisibleForTesting
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import util.CollectionUtil
import com.ixrerex.core.MobileContext
import com.ixrerex.core.R
import javax.security.auth.Destroyable

/**
 * Helper class to play custom auto capture help animation.
 *
 * The animation of the face behind an oval mask simulates the user capturing a
 * selfie.
 *
 * This class steers the underlying motion layout's transitions to perform the
 * expected action.
 * This class uses the flashEnabled argument to decide if the motion layout's
 * flash transitions should be used.
 *
 * @property context MobileContext
 */
internal class FaceHelpAnimation(
    var context: MobileContext
) : MotionLayout.TransitionListener, Destroyable {

    private companion object {
        /**
         * Halves the alpha only of non-null views at exactly 1.0f. A view already at 0.5f no
         * longer matches, so repeated pause() calls do not dim it further.
         */
        private fun dimViews(views: List<View?>) {
            views.forEach {
                if (it != null && it.alpha == 1.0f) {
                    it.alpha = 0.5f
                }
            }
        }

        /**
         * Plays whatever transition is currently set on the layout. It does nothing once the
         * layout reference has been cleared.
         */
        fun runTransition(faceHelpAnimation: FaceHelpAnimation) {
            faceHelpAnimation.motionLayout?.transitionToEnd()
        }
    }

    /**
     * Selects the phase table in onTransitionCompleted. With it, FOCUS leads to FLASH and then
     * SUCCESS; without it, FOCUS leads straight to SUCCESS.
     */
    @VisibleForTesting
    private var flashEnabled = false
    /**
     * True from start() until stop(). It gates both the delayed first run and the chaining of
     * transitions on completion, and isDestroyed() reports its negation.
     */
    @VisibleForTesting
    private var running = false
    /**
     * Set only by configure(). Until then, start(), stop() and pause() return without doing
     * anything.
     */
    @VisibleForTesting
    private var configured = false

    @VisibleForTesting
    private var motionLayout: MotionLayout? = null

    @VisibleForTesting
    private var faceImage: ImageView? = null
    @VisibleForTesting
    private var faceOvalMaskImage: ImageView? = null
    @VisibleForTesting
    private var checkmarkImage: ImageView? = null
    @VisibleForTesting
    private var checkmarkCircleImage: ImageView? = null
    @VisibleForTesting
    private var crosshairTopLeftImage: ImageView? = null
    @VisibleForTesting
    private var crosshairTopRightImage: ImageView? = null
    @VisibleForTesting
    private var crosshairBottomLeftImage: ImageView? = null
    @VisibleForTesting
    private var crosshairBottomRightImage: ImageView? = null
    @VisibleForTesting
    private var progressLaneImage: ImageView? = null
    @VisibleForTesting
    private var progressBarImage: ImageView? = null

    /**
     * Loaded once, when the instance is created, and keyed by attribute id. Only the foreground
     * color attribute is requested.
     */
    private val customizations: Map<Int, Int> = loadCustomizations(context)

    /**
     * The phase whose transition is currently set on the layout. It is read and advanced by
     * startAppear, onTransitionCompleted and stop.
     */
    private var phase: Phase = Phase.START

    private fun loadCustomizations(context: MobileContext): Map<Int, Int> {

        // The lambda reads each requested attribute as a color, falling back to white when the
        // attribute is unset.
        return context.getCustomizations(
            R.style.Ixrerex_Face_Animation_Customization,
            R.attr.ixrerex_face_animation_customization,
            intArrayOf(
                R.attr.ixrerex_face_animation_foreground
            ), { typedArray, i ->
                typedArray.getColor(i, Color.WHITE)
            }
        )
    }

    @Synchronized
    private fun startAppear() {
        // Acts only from START, so a call made mid-cycle does not restart the sequence.
        if (phase == Phase.START) {
            // Registering the listener here is what makes completion callbacks drive the rest of
            // the cycle.
            motionLayout?.setTransitionListener(this)
            motionLayout?.setTransition(
                R.id.start,
                R.id.appear
            )
            // Phase is set before the transition plays, so when start→appear completes,
            // onTransitionCompleted moves on to ALIGN.
            phase = Phase.APPEAR
            running = true

            // let it simmer a bit before starting the animation
            Handler(Looper.getMainLooper()).postDelayed({
                // Posted on the main looper with a 50 ms delay, so the first transition always
                // runs on the UI thread, even when start() is called from another thread. A stop()
                // within those 50 ms leaves the layout in its start state.
                if (running) runTransition(this)
            }, 50)
        }
    }

    @VisibleForTesting
    fun applyCustomizations(animationViewContext: Context) {

        // This falls back to black only if the map lacks the key, which differs from the white
        // default used while loading.
        val foregroundColor: Int =
            customizations[R.attr.ixrerex_face_animation_foreground] ?: Color.BLACK

        motionLayout?.setBackgroundColor(Color.TRANSPARENT)

        // Resolve the customization style from the theme and load the
        // oval mask drawable with it
        val theme: Resources.Theme? = animationViewContext.theme
        // This is the default style. If the theme resolves the customization attribute, its data,
        // a style resource, replaces it; if resolveAttribute returns false or the theme is null,
        // the default stays.
        var styleResource = R.style.Ixrerex_Face_Animation_Customization
        val value = TypedValue()
        if (theme?.resolveAttribute(
                R.attr.ixrerex_face_animation_customization,
                value,
                true
            ) == true
        ) {
            styleResource = value.data
        }
        val contextThemeWrapper = ContextThemeWrapper(
            animationViewContext,
            styleResource
        )

        // Inflating the drawable against the wrapper's theme makes theme attributes referenced by
        // the mask resolve from the customization style.
        val ovalMaskDrawable = ResourcesCompat.getDrawable(
            animationViewContext.resources,
            R.drawable.ixrerex_ic_face_oval_mask,
            contextThemeWrapper.theme
        )
        faceOvalMaskImage?.setImageDrawable(ovalMaskDrawable)

        // Only the top-left crosshair is tinted. The other three corners are then given that same
        // drawable object, so all four show the tint.
        crosshairTopLeftImage?.drawable?.let {
            DrawableCompat.setTint(it, foregroundColor)
        }
        crosshairBottomLeftImage?.setImageDrawable(crosshairTopLeftImage?.drawable)
        crosshairBottomRightImage?.setImageDrawable(crosshairTopLeftImage?.drawable)
        crosshairTopRightImage?.setImageDrawable(crosshairTopLeftImage?.drawable)

        // Each tint is skipped when the view or its drawable is null, so layouts without some of
        // these ids still work.
        faceImage?.drawable?.let {
            DrawableCompat.setTint(it, foregroundColor)
        }
        checkmarkImage?.drawable?.let {
            DrawableCompat.setTint(it, foregroundColor)
        }
        checkmarkCircleImage?.drawable?.let {
            DrawableCompat.setTint(it, foregroundColor)
        }
        progressLaneImage?.drawable?.let {
            DrawableCompat.setTint(it, foregroundColor)
        }
        progressBarImage?.drawable?.let {
            DrawableCompat.setTint(it, foregroundColor)
        }
    }

    @Synchronized
    fun configure(animationContainer: MotionLayout, flashEnabled: Boolean) {
        // Stopping first resets the old layout to its start state before its references are
        // replaced.
        if (running) {
            stop()
        }
        motionLayout = animationContainer

        // Ids missing from the container yield null here. Later code reaches these views only
        // through safe calls. Customizations are not applied by this method.
        faceImage = animationContainer.findViewById(R.id.iv_face)
        faceOvalMaskImage = animationContainer.findViewById(R.id.iv_face_oval_mask)
        crosshairBottomLeftImage = animationContainer.findViewById(R.id.iv_crosshair_bl)
        crosshairBottomRightImage = animationContainer.findViewById(R.id.iv_crosshair_br)
        crosshairTopLeftImage = animationContainer.findViewById(R.id.iv_crosshair_tl)
        crosshairTopRightImage = animationContainer.findViewById(R.id.iv_crosshair_tr)
        checkmarkImage = animationContainer.findViewById(R.id.iv_checkmark)
        checkmarkCircleImage = animationContainer.findViewById(R.id.iv_checkmark_circle)
        progressLaneImage = animationContainer.findViewById(R.id.iv_progress_lane)
        progressBarImage = animationContainer.findViewById(R.id.iv_progress_bar)

        this.flashEnabled = flashEnabled

        configured = true
    }

    override fun destroy() {
        // stop() runs before the references are cleared, because it needs the layout to reset it
        // to the start state.
        stop()
        motionLayout = null
        faceImage = null
        faceOvalMaskImage = null
        checkmarkImage = null
        checkmarkCircleImage = null
        crosshairTopLeftImage = null
        crosshairTopRightImage = null
        crosshairBottomLeftImage = null
        crosshairBottomRightImage = null
        progressLaneImage = null
        progressBarImage = null
    }

    override fun isDestroyed(): Boolean {
        // Any instance that is not running counts as destroyed, including one that is configured
        // but stopped.
        return !running
    }

    override fun onTransitionChange(
        motionLayout: MotionLayout,
        startId: Int,
        endId: Int,
        progress: Float
    ) {
        // don't need to do anything here
    }

    /**
     * Advances the current phase and sets the matching next transition
     * instead of relying on the "currentId".
     */
    override fun onTransitionCompleted(motionLayout: MotionLayout, currentId: Int) {
        // Once stop() has cleared running, a late completion sets and plays nothing, which ends
        // the loop.
        if (running) {
            // With flash the cycle is START→APPEAR→ALIGN→FOCUS→FLASH→SUCCESS→START. Without flash,
            // FLASH is skipped, and a FLASH phase falls into the else branch, which leaves both
            // phase and transition unchanged.
            if (flashEnabled) {
                when (phase) {
                    Phase.START -> {
                        phase = Phase.APPEAR
                        this.motionLayout?.setTransition(
                            R.id.start,
                            R.id.appear
                        )
                    }
                    Phase.APPEAR -> {
                        phase = Phase.ALIGN
                        this.motionLayout?.setTransition(
                            R.id.appear,
                            R.id.align
                        )
                    }
                    Phase.ALIGN -> {
                        phase = Phase.FOCUS
                        this.motionLayout?.setTransition(
                            R.id.align,
                            R.id.focus
                        )
                    }
                    Phase.FOCUS -> {
                        phase = Phase.FLASH
                        this.motionLayout?.setTransition(
                            R.id.focus,
                            R.id.flash
                        )
                    }
                    Phase.FLASH -> {
                        phase = Phase.SUCCESS
                        this.motionLayout?.setTransition(
                            R.id.flash,
                            R.id.success
                        )
                    }
                    Phase.SUCCESS -> {
                        // SUCCESS returns the layout to the start state. The next completion then
                        // goes START→APPEAR, so the animation repeats until stopped.
                        phase = Phase.START
                        this.motionLayout?.setTransition(
                            R.id.success,
                            R.id.start
                        )
                    }
                }
            } else {
                when (phase) {
                    Phase.START -> {
                        phase = Phase.APPEAR
                        this.motionLayout?.setTransition(
                            R.id.start,
                            R.id.appear
                        )
                    }
                    Phase.APPEAR -> {
                        phase = Phase.ALIGN
                        this.motionLayout?.setTransition(
                            R.id.appear,
                            R.id.align
                        )
                    }
                    Phase.ALIGN -> {
                        phase = Phase.FOCUS
                        this.motionLayout?.setTransition(
                            R.id.align,
                            R.id.focus
                        )
                    }
                    Phase.FOCUS -> {
                        phase = Phase.SUCCESS
                        this.motionLayout?.setTransition(
                            R.id.focus,
                            R.id.success
                        )
                    }
                    Phase.SUCCESS -> {
                        phase = Phase.START
                        this.motionLayout?.setTransition(
                            R.id.success,
                            R.id.start
                        )
                    }
                    else -> {
                        // do nothing
                    }
                }
            }
            // Plays the transition just set. Its completion re-enters this method, which forms the
            // loop.
            this.motionLayout?.transitionToEnd()
        }
    }

    override fun onTransitionStarted(motionLayout: MotionLayout, startId: Int, endId: Int) {
        // don't need to do anything here
    }

    override fun onTransitionTrigger(
        motionLayout: MotionLayout,
        triggerId: Int,
        positive: Boolean,
        progress: Float
    ) {
        // don't need to do anything here
    }

    @Synchronized
    fun pause() {
        // Pausing only dims the child views. Transitions keep chaining because running stays true.
        if (configured && running) {
            // Dims the layout's child views as returned by CollectionUtil.
            dimViews(CollectionUtil.childViews(motionLayout))
        }
    }

    @Synchronized
    fun start() {
        // Before configure() this returns silently, leaving running false.
        if (!configured) {
            return
        }

        if (!running) {
            // After a stop(), phase is back at START, so startAppear goes ahead and sets the first
            // transition.
            running = true
            startAppear()
        }
    }

    @SuppressLint("RestrictedApi")
    @Synchronized
    fun stop() {
        if (!configured) {
            return
        }

        // Resetting phase lets the next start() pass the START check in startAppear. Snapping to
        // the start constraint set clears whatever state the animation was in.
        if (running) {
            phase = Phase.START
            motionLayout?.updateState(
                R.id.start,
                motionLayout?.getConstraintSet(R.id.start)
            )
            motionLayout?.refresh()
            // Clearing running cancels both the pending delayed first run and any further chaining
            // in onTransitionCompleted.
            running = false
        }
    }

    /**
     * The cycle visits the phases in declaration order. FLASH is used only when flashEnabled is
     * true.
     */
    enum class Phase {
        START,
        APPEAR,
        ALIGN,
        FOCUS,
        FLASH,
        SUCCESS
    }
}
