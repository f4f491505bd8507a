/*
 * Drives the face help animation on an inflated MotionLayout under Robolectric, advancing the main
 * looper one transition at a time and reading the layout's start and end states to record which
 * transition ran. Each test builds a new animation whose tintable images first get a TintRecorder,
 * so the tint set by configure and applyCustomizations can be read back afterwards. The flash flag
 * passed to configure decides whether focus goes through flash or straight to success.
 */
package com.ixrerex.core.face

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.constraintlayout.motion.widget.MotionLayout
import com.ixrerex.core.MobileContext
import com.ixrerex.core.R
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The face help animation on its layout: the looping transitions, the theme's tint, pause and stop. */
@RunWith(RobolectricTestRunner::class)
class FaceHelpAnimationTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test method, so each test inflates its own layout with
     * no parent and no state carries over.
     */
    private val layout = LayoutInflater.from(context).inflate(R.layout.ixrerex_face_helpanimation, null) as MotionLayout
    /**
     * Turns state ids into short labels so a transition reads as "start>appear"; an id missing
     * from the map prints as "null" and fails the comparison.
     */
    private val names = mapOf(R.id.start to "start", R.id.appear to "appear", R.id.align to "align",
        R.id.focus to "focus", R.id.flash to "flash", R.id.success to "success")

    /**
     * These six images get a TintRecorder. The other three crosshair corners are left out because
     * the test expects them to share the top-left drawable.
     */
    private val tinted = listOf(R.id.iv_face, R.id.iv_crosshair_tl, R.id.iv_checkmark, R.id.iv_checkmark_circle,
        R.id.iv_progress_lane, R.id.iv_progress_bar)

    private fun animation(flash: Boolean) = FaceHelpAnimation(MobileContext(context)).apply {
        // Recorders must be installed before configure and applyCustomizations, or the tints those
        // calls set would land on the layout's own drawables.
        for (view in tinted) image(view).setImageDrawable(TintRecorder())
        configure(layout, flash)
        applyCustomizations(context)
    }

    /** The transitions the layout runs, one per transition's time. */
    private fun transitions(count: Int): List<String> {
        // The first read comes after a 50 ms idle, and each later read follows one more
        // TRANSITION_MILLIS. With count 3 and T as that length, the reads happen at 50, 50+T and
        // 50+2T ms, each inside a different transition.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        return (1..count).map {
            val step = "${names[layout.startState]}>${names[layout.endState]}"
            ShadowLooper.idleMainLooper(MotionLayout.TRANSITION_MILLIS, TimeUnit.MILLISECONDS)
            step
        }
    }

    private fun image(id: Int): ImageView = layout.findViewById(id)!!

    /** A drawable that remembers its tint. */
    private class TintRecorder : ColorDrawable(Color.GRAY) {
        var tint: Int? = null

        override fun setTintList(tint: ColorStateList?) {
            // Only the list's default colour is kept; a null list records null.
            this.tint = tint?.defaultColor
        }
    }

    @Test
    fun loopsThroughTheStatesWithTheFlashWhenEnabled() {
        val animation = animation(flash = true)
        animation.start()
        assertFalse(animation.isDestroyed)
        // Seven reads show the loop wrapping: after success>start the cycle begins again with
        // start>appear.
        assertEquals(listOf("start>appear", "appear>align", "align>focus", "focus>flash", "flash>success",
            "success>start", "start>appear"), transitions(7))

        animation.stop()
        assertTrue(animation.isDestroyed)
        assertEquals(R.id.start, layout.currentState)
        // Five more seconds of idling leave the layout at start, so no transition is still
        // scheduled after stop.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(R.id.start, layout.currentState)
    }

    @Test
    fun skipsTheFlashAndTintsFromTheCustomizationStyle() {
        val animation = animation(flash = false)
        animation.start()
        // With the flash off, focus goes straight to success, and the cycle takes five transitions
        // instead of six.
        assertEquals(listOf("start>appear", "appear>align", "align>focus", "focus>success", "success>start"), transitions(5))

        // The ARGB colour expected from the customization style; toInt keeps the Long's low 32
        // bits, so the alpha byte FF becomes the sign bit.
        val foreground = 0xFF1E88E5.toInt()
        for (view in tinted) {
            // The resource entry name is the failure message, so a failing check names the view.
            assertEquals(context.resources.getResourceEntryName(view), foreground, (image(view).drawable as TintRecorder).tint)
        }
        val crosshair = image(R.id.iv_crosshair_tl).drawable
        for (corner in listOf(R.id.iv_crosshair_tr, R.id.iv_crosshair_bl, R.id.iv_crosshair_br)) {
            // The corners hold the same instance, so tinting the top-left drawable tints all four.
            assertSame(crosshair, image(corner).drawable)
        }
        assertTrue(image(R.id.iv_face_oval_mask).drawable != null)

        animation.pause()
        animation.pause()
        // Two pauses in a row still leave half alpha, so the second pause does not dim the face
        // further.
        assertEquals(0.5f, image(R.id.iv_face).alpha)
        animation.destroy()
        assertTrue(animation.isDestroyed)
    }
}
