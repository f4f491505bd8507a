/*
 * Drives a looping NFC hint animation in which a passport and a phone move across four image views
 * taken from a caller's layout. bind finds the views, loads themed drawables and clears their
 * transforms. start then has playAnimation build an AnimatorSet of sequential stages; its end
 * listener resets the views and rebuilds the set for as long as running stays true. stop cancels
 * the current set, and the cancel listener clears running; destroy also drops the view and context
 * references. Calls must go bind, then start, because start and stop do nothing before bind.
 */
package ixrerex.nfc

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import android.view.animation.AnticipateInterpolator
import android.view.animation.AnticipateOvershootInterpolator
import android.view.animation.PathInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.res.ResourcesCompat
import com.ixrerex.commons.utils.ScreenUtil
import com.ixrerex.core.extraction.nfc.R

import java.util.ArrayList
import java.util.Collections

import javax.security.auth.Destroyable

import kotlin.math.abs

/**
 * Implements Destroyable so an owner can release the held context and views through destroy, and
 * can check isDestroyed afterwards.
 */
class NfcPassportAnimator(
    private var context: Context?
): Destroyable {

    /**
     * Set by start and cleared on cancel or on any exception in playAnimation; the end listener
     * loops only while it is true.
     */
    private var running: Boolean = false
    /**
     * Becomes true at the end of bind; start and stop return at once until then.
     */
    private var bound: Boolean = false
    /**
     * Selects the stage sequence, the offsets and the fade-out targets.
     */
    private var largeLayout: Boolean = false

    private var openedImage: ImageView? = null
    private var coverImage: ImageView? = null
    private var phoneImage: ImageView? = null
    private var checkmarkImage: ImageView? = null

    private var interpolator: TimeInterpolator? = null
    private var animationContainer: RelativeLayout? = null
    private var coverDrawable: Drawable? = null
    private var coverOnlyDrawable: Drawable? = null
    private var pageDrawable: Drawable? = null
    /**
     * Converted once, when the object is built, from 144 dp; phone positions are fractions of it.
     * For example, at density 2 this is 288 px, so 15%, 40% and 65% give 43.2, 115.2 and 187.2 px.
     */
    private val phoneHeightPx: Int = ScreenUtil.dpToPx(context, 144)
    /**
     * Horizontal shift in pixels shared by the cover, the pages and the phone; bind sets it to 100
     * dp for the large layout and 48 dp for the small one.
     */
    private var offsetX = 0F
    /**
     * Vertical page shift in pixels; bind sets it to 4 dp for the large layout and 8 dp for the
     * small one.
     */
    private var offsetY = 0F
    private var startTime = 0L

    /**
     * Replaced on every loop, so stop always cancels the set that is currently playing.
     */
    private var animatorSet: AnimatorSet = AnimatorSet()
    /**
     * Makes the cover drawable swap happen once per flip; it is cleared when the flip set starts.
     */
    private var coverSwapped = false

    /**
     * May be called again on new views; a running loop is cancelled first so the old set does not
     * keep animating while the fields change.
     */
    @Synchronized
    fun bind(rootView: View, largeLayout: Boolean) {
        if (running) {
            stop()
        }

        this.largeLayout = largeLayout

        offsetX = ScreenUtil.dpToPx(context, if (largeLayout) 100 else 48).toFloat()
        offsetY = ScreenUtil.dpToPx(context, if (largeLayout) 4 else 8).toFloat()

        // Cubic-bezier easing shared by the flip, zoom and slide animators.
        interpolator = PathInterpolator(0.25f, 0f, 0.25f, 1f)

        // Each cast throws if the layout lacks the id or the view has another type, and the
        // exception reaches the caller of bind.
        animationContainer = rootView.findViewById<View>(R.id.animation_container) as RelativeLayout
        animationContainer?.alpha = 1F
        coverImage = rootView.findViewById<View>(R.id.iv_pp_cover) as ImageView
        openedImage = rootView.findViewById<View>(R.id.iv_pp_opened) as ImageView
        phoneImage = rootView.findViewById<View>(R.id.iv_phone) as ImageView
        checkmarkImage = rootView.findViewById<View>(R.id.iv_checkmark) as ImageView

        // Drawables must be loaded after the views are found, because loadDrawables sets the
        // opened, phone and checkmark images on them directly.
        val res = rootView.context.resources
        loadDrawables(res)

        // Leaves every view invisible and untransformed, so the first loop starts from the same
        // state as later loops.
        resetImageView(coverImage)
        resetImageView(openedImage)
        resetImageView(phoneImage)
        resetImageView(checkmarkImage)

        bound = true
    }

    /**
     * Looks up the nfc_customization attribute in the context theme and uses its resolved data as
     * a style id, falling back to Nfc_Customization. It wraps the context in that style so the
     * drawables resolve their theme attributes against it. The cover, page and cover-only
     * drawables are stored for later stages; the other three are applied at once.
     */
    private fun loadDrawables(res: Resources) {
        val contextTheme = context?.theme
        var nfcStyle = R.style.Nfc_Customization
        val typedValue = TypedValue()

        val themeRefId = if (contextTheme != null && contextTheme.resolveAttribute(
                R.attr.nfc_customization,
                typedValue, true
            )
        ) {
            typedValue.data
        } else {
            nfcStyle
        }

        // All six drawables below take this wrapper's theme, not the theme of the root view.
        val nfcContext = ContextThemeWrapper(context, themeRefId)

        coverDrawable = ResourcesCompat.getDrawable(
            res,
            R.drawable.ixrerex_nfc_pp_cover,
            nfcContext.theme
        )
        pageDrawable = ResourcesCompat.getDrawable(
            res,
            R.drawable.ixrerex_nfc_pp_page,
            nfcContext.theme
        )
        coverOnlyDrawable = ResourcesCompat.getDrawable(
            res,
            R.drawable.ixrerex_nfc_pp_cover_only,
            nfcContext.theme
        )
        val openedDrawable = ResourcesCompat.getDrawable(
            res,
            R.drawable.ixrerex_nfc_pp_open,
            nfcContext.theme
        )
        openedImage?.setImageDrawable(openedDrawable)
        val phoneDrawable = ResourcesCompat.getDrawable(
            res,
            R.drawable.ixrerex_nfc_device,
            nfcContext.theme
        )
        phoneImage?.setImageDrawable(phoneDrawable)
        val checkmarkDrawable = ResourcesCompat.getDrawable(
            res,
            R.drawable.ixrerex_nfc_check_white,
            nfcContext.theme
        )
        checkmarkImage?.setImageDrawable(checkmarkDrawable)
    }

    /**
     * Does nothing if the views are not bound or a loop is already running, so repeated calls
     * never start parallel loops.
     */
    @Synchronized
    fun start() {
        if (!bound) return
        if (!running) {
            running = true
            playAnimation()
        }
    }

    /**
     * Cancelling fires the listener's onAnimationCancel, which clears running; the views keep
     * whatever values they had at that moment.
     */
    @Synchronized
    fun stop() {
        if (!bound) return
        animatorSet.cancel()
    }

    /**
     * Called from start and again from the end listener for each loop.
     */
    @Synchronized
    private fun playAnimation() {
        try {
            if (!running) {
                return
            }
            // The stage builders run here in order, and some change views at once rather than when
            // their stage plays: the cover drawable and offset are set, and the cover alpha is
            // zeroed.
            animatorSet = AnimatorSet()
            startTime = SystemClock.uptimeMillis()
            if (largeLayout) {
                animatorSet.playSequentially(
                    createCoverFadeIn(),
                    createPageFlipAnimation(),
                    createPhoneZoomAnimation(),
                    createPhoneSlideAnimation(),
                    createCheckmarkAnimation(),
                    createCheckmarkRotation(1000),
                    createFadeOutAnimation()
                )
            } else {
                // The small layout has no page flip; a 500 ms pause holds its place in the
                // sequence.
                animatorSet.playSequentially(
                    createCoverFadeIn(),
                    createCheckmarkRotation(500),
                    createPhoneZoomAnimation(),
                    createPhoneSlideAnimation(),
                    createCheckmarkAnimation(),
                    createCheckmarkRotation(1000),
                    createFadeOutAnimation()
                )
            }
            animatorSet.addListener(object : AnimatorListenerAdapter() {

                override fun onAnimationCancel(animation: Animator) {
                    super.onAnimationCancel(animation)
                    // On Android, cancel is followed by onAnimationEnd; clearing the flag here
                    // stops that end callback from starting a new loop.
                    running = false
                }

                // Loops the sequence from a reset state while still running
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    if (running) {
                        // Views are reset before the rebuild because building the stages sets
                        // cover properties; doing it the other way round would erase them.
                        resetImageView(coverImage)
                        resetImageView(openedImage)
                        resetImageView(phoneImage)
                        resetImageView(checkmarkImage)
                        playAnimation()
                    }
                }
            })
            animatorSet.start()
        } catch (e: Exception) {
            running = false
        }
    }

    /**
     * Restores the full cover drawable, undoing the previous flip's swap, and shifts the cover by
     * offsetX. It then fades the cover in over 200 ms after a 200 ms delay.
     */
    private fun createCoverFadeIn(): AnimatorSet {
        return AnimatorSet().apply {
            coverImage?.setImageDrawable(coverDrawable)
            coverImage?.translationX = offsetX
            play(coverImage?.let {
                ObjectAnimator.ofFloat(
                    it,
                    "alpha",
                    0f,
                    1f
                ).apply {
                    startDelay = 200
                    duration = 200
                    interpolator = AnticipateInterpolator()
                }
            })
        }
    }

    // A 0 -> 0 rotation that only serves as a pause of the given length
    private fun createCheckmarkRotation(duration: Long): AnimatorSet = AnimatorSet().apply {
        // With no start delay, the stage lasts exactly the given duration; the interpolator has no
        // visible effect because both ends are 0.
        play(
            checkmarkImage?.let {
                ObjectAnimator.ofFloat(
                    it,
                    "rotationX",
                    0f,
                    0f
                ).apply {
                    this.duration = duration
                    interpolator = AnticipateOvershootInterpolator()
                }
            }
        )
    }

    /**
     * Makes four detached page views that start hidden at the cover's offsets. It returns a set
     * that starts 1000 ms after the previous stage and flips the cover and pages together. A large
     * camera distance softens perspective during the rotationY flips: a 1920 px screen at density
     * 3 gives 1920 × 2 × 3 = 11520.
     */
    private fun createPageFlipAnimation(): AnimatorSet {
        val res = context?.resources
        val density = res?.displayMetrics?.density ?: 0F
        val screenHeight = res?.displayMetrics?.heightPixels ?: 0
        val cameraDistance = screenHeight * 2
        val pageViews = ArrayList<ImageView>()

        // (0..3).count() is 4, so four pages are made at indices 0 to 3, the indices used below.
        for (i in 0 until (0..3).count()) {
            pageViews.add(
                ImageView(context).apply {
                    layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                    )
                    setImageDrawable(pageDrawable)
                    alpha = 0F
                    translationX = offsetX
                    translationY = offsetY
                    setCameraDistance(cameraDistance * density)
                }
            )
        }

        return AnimatorSet().apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    // Pages are added when this set starts, not when it is built, so a loop
                    // stopped before the flip leaves none behind; onAnimationEnd removes them.
                    pageViews.forEach {
                        animationContainer?.addView(it)
                    }
                    // Keeps the opened image hidden until coverToOpenFade shows it.
                    openedImage?.alpha = 0F
                    openedImage?.setCameraDistance(cameraDistance * density)
                    coverImage?.setCameraDistance(cameraDistance * density)
                    coverSwapped = false
                    super.onAnimationStart(animation)
                }

                override fun onAnimationEnd(animation: Animator) {
                    // After the flip only the opened image and the pages' end state remain; the
                    // cover stays hidden until the next loop.
                    coverImage?.alpha = 0F
                    pageViews.forEach {
                        animationContainer?.removeView(it)
                    }
                    super.onAnimationEnd(animation)
                }
            })

            val coverToOpenFade = openedImage?.let {
                ObjectAnimator.ofFloat(
                    it,
                    "alpha",
                    0f,
                    1f,
                ).apply {
                    // The opened image appears almost at once at 200 ms, halfway through the 400
                    // ms cover flip.
                    startDelay = 200 - 1
                    duration = 1
                }
            }

            val coverFlipAnimation =
                createRotationAnimation(coverImage, 400, pivotAtStart = true)?.apply {
                    addUpdateListener {
                        // Shows the first page at 45% of the cover flip, which is 180 ms.
                        if (it.animatedFraction >= 0.45) {
                            pageViews[0].alpha = 1F
                        }
                    }
                }
            // Page windows are 200–1000, 300–1100, 400–1400 and 600–1800 ms, so with the set's
            // delay the stage lasts 2800 ms.
            val pageFlip1 = createRotationAnimation(pageViews[0], 800, 200)
            val pageFlip2 = createRotationAnimation(pageViews[1], 800, 300)
            val pageFlip3 = createRotationAnimation(pageViews[2], 1000, 400)
            val pageFlip4 = createRotationAnimation(pageViews[3], 1200, 600)

            startDelay = 1000
            playTogether(
                coverFlipAnimation,
                coverToOpenFade,
                pageFlip1,
                pageFlip2,
                pageFlip3,
                pageFlip4
            )
        }
    }

    /**
     * Turns the view from 0 to −180 degrees around Y, or returns null for a null view. The pivot
     * is the view's left position in its parent, or 0 when pivotAtStart is set.
     */
    private fun createRotationAnimation(
        view: View?,
        duration: Long,
        startDelay: Long = 0,
        pivotAtStart: Boolean = false
    ): ObjectAnimator? {
        return view?.apply {
            rotationY = 0f
            pivotX = if (!pivotAtStart) left.toFloat() else 0f
        }?.let { rotatedView ->
            ObjectAnimator.ofFloat(
                rotatedView,
                "rotationY",
                0f,
                -180f
            ).apply {
                this.duration = duration
                this.startDelay = startDelay
                interpolator = this@NfcPassportAnimator.interpolator
                // Every rotation animator runs this check, so whichever one first reaches 50%
                // swaps the cover. The cover flip reaches 50% at 200 ms and page 0 only at 600 ms,
                // so the cover flip does the swap.
                addUpdateListener {
                    if (it.animatedFraction >= 0.01) {
                        rotatedView.alpha = 1F
                    }
                    // Halfway through the flip the cover shows its back side
                    if (it.animatedFraction >= 0.5 && !coverSwapped) {
                        coverImage?.setImageDrawable(coverOnlyDrawable)
                        coverSwapped = true
                    }
                }
            }
        }
    }

    /**
     * Places the phone when the stage starts, then fades it in and shrinks it from 1.1 to 1 over
     * 600 ms after 200 ms. The set's duration of 600 applies to all three children. For example,
     * offsetX 300, width 400 and offsetY 12 give a translationX of 300 + 50 − 6 = 344.
     */
    @SuppressLint("ObjectAnimatorBinding")
    private fun createPhoneZoomAnimation(): AnimatorSet {
        return AnimatorSet().apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    phoneImage?.translationX =
                        offsetX + (abs(offsetX - (phoneImage?.width ?: 0))) / 2f - offsetY / 2f
                    phoneImage?.translationY = phoneHeightPx * 0.15f
                    phoneImage?.scaleX = 1.1F
                    phoneImage?.scaleY = 1.1F
                    super.onAnimationStart(animation)
                }
            })
            startDelay = 200
            duration = 600
            phoneImage?.let {
                playTogether(
                    ObjectAnimator.ofFloat(
                        it,
                        "alpha",
                        0f,
                        1f
                    ).apply {
                        duration = 600
                        interpolator = this@NfcPassportAnimator.interpolator
                    },
                    ObjectAnimator.ofFloat(
                        it,
                        "scaleX",
                        1.1F,
                        1f
                    ).apply {
                        duration = 600
                        interpolator = this@NfcPassportAnimator.interpolator
                    },
                    ObjectAnimator.ofFloat(
                        it,
                        "scaleY",
                        1.1F,
                        1f
                    ).apply {
                        duration = 600
                        interpolator = this@NfcPassportAnimator.interpolator
                    }
                )
            }
        }
    }

    /**
     * Each single-value animator starts from the phone's current translationY. It lowers the phone
     * to 40% and then 65% of phoneHeightPx, pausing 600 ms before each 600 ms move, for 2400 ms in
     * total.
     */
    @SuppressLint("ObjectAnimatorBinding")
    private fun createPhoneSlideAnimation(): AnimatorSet {
        return AnimatorSet().apply {
            phoneImage?.let {
                playSequentially(
                    ObjectAnimator.ofFloat(
                        it, "translationY",
                        phoneHeightPx * 0.4f
                    ).apply {
                        startDelay = 600
                        duration = 600
                        interpolator = this@NfcPassportAnimator.interpolator
                    },
                    ObjectAnimator.ofFloat(
                        it, "translationY",
                        phoneHeightPx * 0.65f
                    ).apply {
                        startDelay = 600
                        duration = 600
                        interpolator = this@NfcPassportAnimator.interpolator
                    }
                )
            }
        }
    }

    /**
     * Fades the checkmark in over 400 ms. Its position is computed when the stage starts, so it
     * follows where the slide left the phone.
     */
    private fun createCheckmarkAnimation(): AnimatorSet {
        return AnimatorSet().apply {
            addListener(object : AnimatorListenerAdapter() {
                // Centers the checkmark on the phone image
                override fun onAnimationStart(animation: Animator) {
                    // Worked case: a phone translationX of 344 and a width of 400 give a center of
                    // 544; a checkmark 100 wide then gets a translationX of 494.
                    val iconX = phoneImage?.translationX?.let { translationX ->
                        phoneImage?.width?.let { translationX + (it / 2F) }
                    }
                    val iconY = phoneImage?.translationY?.let { translationY ->
                        phoneImage?.height?.let { translationY + (it / 2F) }
                    }
                    checkmarkImage?.apply {
                        // If the phone is missing, the checkmark keeps its reset position of 0, 0.
                        if (iconX != null && iconY != null) {
                            translationX = iconX - (width / 2F)
                            translationY = iconY - (height / 2F)
                        }
                    }
                    super.onAnimationStart(animation)
                }
            })
            play(checkmarkImage?.let {
                ObjectAnimator.ofFloat(
                    it,
                    "alpha",
                    0f,
                    1f
                ).apply {
                    duration = 400
                    interpolator = AnticipateOvershootInterpolator()
                }
            })
        }
    }

    /**
     * The cover alpha is zeroed when playAnimation builds the stages, not when this stage plays;
     * the later fade-in animator sets it again. The stage fades out the phone and checkmark, plus
     * the opened image in the large layout, together over 200 ms.
     */
    private fun createFadeOutAnimation(): AnimatorSet {
        return AnimatorSet().apply {
            coverImage?.alpha = 0F
            val animatorList = ArrayList<Animator>()
            (if (largeLayout) listOf(
                openedImage,
                phoneImage,
                checkmarkImage
            ) else listOf(
                phoneImage,
                checkmarkImage
            )).forEach {
                animatorList.add(
                    ObjectAnimator.ofFloat(
                        it,
                        "alpha",
                        1f,
                        0f
                    ).apply {
                        duration = 200
                    }
                )
            }
            playTogether(Collections.unmodifiableList(animatorList))
        }
    }

    /**
     * Restores every property the stages animate; the drawable and camera distance are left as
     * they are.
     */
    private fun resetImageView(imageView: ImageView?) {
        imageView?.alpha = 0F
        imageView?.translationX = 0F
        imageView?.translationY = 0F
        imageView?.scaleX = 1F
        imageView?.scaleY = 1F
        imageView?.rotationX = 0F
        imageView?.rotationY = 0F
    }

    /**
     * Cancels the current loop and clears the context and views; isDestroyed reports true from
     * then on.
     */
    override fun destroy() {
        stop()
        context = null
        openedImage = null
        coverImage = null
        phoneImage = null
        checkmarkImage = null
        animationContainer = null
    }

    override fun isDestroyed(): Boolean {
        return context == null
    }
}
