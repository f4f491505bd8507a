/*
 * Runs a full-screen face capture screen that turns session data into UI, haptics and spoken
 * prompts. Its data comes from InternalRoot.observer, whose claim and camera info must already be
 * published when the activity is created. onCreate sets it up in a fixed order: the view binding,
 * the camera, orientations, preferences and haptics, the views, the flow collectors, fonts, window
 * flags, colors, the first prompt state and the permission delegate. Face events and prompt states
 * arrive on background flows and are applied on the main thread; prompts pass through a delayed
 * worker, and a READY event starts a two-second countdown. The screen closes when closeFlow emits,
 * or when the session has completed and the liveness end animation has ended, and it reports
 * Cancelled, Closed or Error to resultFlow.
 */
package com.jallelor.sdk.impl.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.PaintDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.jallelor.sdk.R
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.cameray.CameraApi
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.capture.CameraApiImpl
import com.jallelor.sdk.capture.DisplayOrientation
import com.jallelor.sdk.ui.PromptMessage
import com.jallelor.sdk.claim.Claim
import com.jallelor.sdk.claim.AssuranceType as Type
import com.jallelor.sdk.core.exception.CameraPermissionException
import com.jallelor.sdk.binding.ActivityFullScreenBinding
import com.jallelor.sdk.device.Haptics
import com.jallelor.sdk.device.WindowController
import com.jallelor.sdk.face.FaceEvent
import com.jallelor.sdk.options.Options.CloseImage
import com.jallelor.sdk.options.Options.DisplayConfig
import com.jallelor.sdk.options.Options.FilterStyle
import com.jallelor.sdk.options.Options.Font
import com.jallelor.sdk.options.Options.NaturalFilter
import com.jallelor.sdk.preferences.Preferences
import com.jallelor.sdk.telemetry.InternalRoot
import com.jallelor.sdk.session.SessionObserver
import com.jallelor.sdk.events.ViewEvent as SessionResult
import com.jallelor.sdk.util.InactivityTimer
import com.jallelor.sdk.encoder.stats.LatestValueWorker
import com.jallelor.sdk.encoder.stats.PlatformUtils
import com.jallelor.sdk.encoder.stats.setFullBrightness
import com.jallelor.sdk.encoder.stats.setKeepScreenOn
import com.jallelor.sdk.encoder.stats.simpleNameOf
import com.jallelor.sdk.utils.OrientationUtils
import com.jallelor.sdk.util.applyTypeface
import com.jallelor.sdk.util.typefaceFromAsset
import com.jallelor.sdk.util.typefaceFromResource
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Implements CoroutineScope itself, so a bare launch call in this class runs under job on the main
 * thread; the class is open, so it can be subclassed.
 */
internal open class FullScreenActivity : AppCompatActivity(), CoroutineScope {

    // cancelled in onDestroy
    private val job = SupervisorJob()

    /**
     * Main is the default dispatcher for bare launch calls here. Because the job is a
     * SupervisorJob, a child that fails does not cancel its siblings, and cancelling job in
     * onDestroy stops every coroutine started through this scope.
     */
    override val coroutineContext: CoroutineContext = job + Dispatchers.Main + CoroutineName(simpleNameOf(this))

    /**
     * Assigned first in onCreate. Every view getter below reads it, so touching one of them
     * earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var binding: ActivityFullScreenBinding

    internal lateinit var preferences: Preferences
    /**
     * Both orientations are set in initOrientation before initFlows emits them;
     * relativeOrientation is also passed to the renderer when the camera starts.
     */
    private lateinit var displayOrientation: Orientation
    private lateinit var relativeOrientation: Orientation
    private lateinit var cameraInfo: CameraInfo

    /**
     * Fetched lazily by interruptAccessibility the first time it is needed.
     */
    private var accessibilityManager: AccessibilityManager? = null

    /**
     * Non-null only while a timer runs; it is replaced or cleared on the main thread by
     * startInactivityTimer and stopInactivityTimer.
     */
    private var inactivityTimer: InactivityTimer? = null

    private lateinit var cameraAPI: CameraApi
    /**
     * Guards startCamera so the renderer starts at most once per activity, even if the permission
     * delegate fires again.
     */
    private var cameraStarted = false
    /**
     * Set just before the permission dialog opens, so the pause the dialog causes is not reported
     * as a cancellation.
     */
    private var permissionRequested = false
    internal lateinit var vibrator: Haptics

    /**
     * Null until the first setState call, so the first state is always applied.
     */
    private var currentState: PromptState? = null

    /**
     * Non-null only while the get-ready countdown runs. handleFaceEvent uses this to decide
     * whether to start a countdown or reset the UI.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Read once at construction, and the !! throws if no claim has been published before the
     * activity is created. sessionObserver is a getter with no backing field, so using it before
     * its declaration works.
     */
    private val sessionClaim: Claim = sessionObserver.claimFlow.value!!
    /**
     * Read once at construction, like the claim, from the observer published before creation.
     */
    private val displayConfig: DisplayConfig = sessionObserver.displayConfig

    /**
     * Stays true until the second callback of the liveness end animation emits false; together
     * with notStartedFlow it decides when the screen closes.
     */
    internal val startedFlow = MutableStateFlow(true)
    /**
     * Mirrors sessionObserver.completedFlow. It starts false, so the screen cannot close this way
     * until completion is reported.
     */
    private val notStartedFlow = MutableStateFlow(false)
    private val naturalFilter = displayConfig.naturalFilter

    /**
     * Prompts pass through this worker with a 350 ms delay, and its callback moves to the main
     * thread to apply one. startCountdown sets the delay to 0 and resetUi sets it back to 350.
     */
    private val promptChannel = LatestValueWorker<PromptMessage>(350L) { prompt ->
        PlatformUtils.postToMainThread { updatePrompt(prompt) }
    }

    /**
     * States that the session pushes through promptStateFlow or that this activity sets from face
     * events. setState acts on some of them and only records the rest.
     */
    enum class PromptState {
        GPA_INIT_NO_SUPPLEMENTARY,
        GPA_INIT_SUPPLEMENTARY,
        GPA_SUPPLEMENTARY_FRAME,
        GPA_FACE,
        GPA_NO_FACE,
        GPA_FLASHING_STARTING,

        LIVENESS_SUPPLEMENTARY_FRAME,
        LIVENESS_SCAN,
        LIVENESS_STOP_SCAN,
        LIVENESS_FINISH,
        LIVENESS_INIT,
    }

    /**
     * Reads InternalRoot.observer on every access and throws if it has not been set.
     */
    internal val sessionObserver: SessionObserver get() = InternalRoot.observer!!

    /**
     * Each of these getters reads binding on every access, so none of them holds a reference past
     * a new binding.
     */
    internal val rendererView get() = binding.rendererView
    private val shimmerLogoView get() = binding.jallelorLogoImageView
    private val debugTextView get() = binding.textViewDebug
    private val closeButton get() = binding.closeButton
    private val debugOverlaySwitch get() = binding.debugOverlaySwitch
    private val fullFrame get() = binding.frameLayout
    private val header get() = binding.header
    private val promptTextView get() = binding.promptTextView
    private val hovalView get() = binding.hovalView
    internal val imageHistogramView get() = binding.histogramPreView
    private val logoView get() = binding.logoImageView
    internal val titleView get() = binding.titleTextView

    /**
     * Undoes startCountdown: it stops the timer, makes the prompt readable by accessibility again,
     * restores the 350 ms prompt delay and cuts off any speech in progress.
     */
    private fun resetUi() {
        countDownTimer?.cancel()
        countDownTimer = null
        promptTextView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        promptChannel.setDelayMillis(350L)
        interruptAccessibility()
    }

    /**
     * The smart cast works because naturalFilter is a private val; Clear maps to
     * FilterStyle.CLEAR.
     */
    private fun applyNaturalFilterStyle() {
        when (naturalFilter) {
            is NaturalFilter.Style -> {
                rendererView.setNaturalFilterStyle(naturalFilter.style)
            }
            is NaturalFilter.Clear ->
                rendererView.setNaturalFilterStyle(FilterStyle.CLEAR)
        }
    }

    /**
     * The SRC_IN tint replaces the image's colors with the configured color and keeps its alpha
     * shape. A click goes through onBackPressed, so the close button reports Cancelled just like
     * the back key.
     */
    private fun setupCloseButton() {

        when (val image = displayConfig.closeButton.image) {
            is CloseImage.Resource -> closeButton.setImageResource(image.resId)
            is CloseImage.Drawable -> closeButton.setImageDrawable(image.drawable)
            is CloseImage.Bitmap -> closeButton.setImageBitmap(image.bitmap)
        }

        closeButton.setColorFilter(displayConfig.closeButton.color, PorterDuff.Mode.SRC_IN)

        closeButton.setOnClickListener {
            onBackPressed()
        }
    }

    internal fun stopInactivityTimer() {
        inactivityTimer?.stop()
        inactivityTimer = null
    }

    /**
     * Lays the window out edge to edge and hides the status and navigation bars, which a swipe
     * shows only for a short time. onResume calls this again so the bars stay hidden after the
     * screen returns.
     */
    private fun hideSystemUi() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, fullFrame).let { controller ->
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    /**
     * Uses the same image types as the close button and handles each of the three CloseImage
     * forms.
     */
    private fun updateLogoImage() {
        when (val image = displayConfig.logoImage) {
            is CloseImage.Resource -> logoView.setImageResource(image.resId)
            is CloseImage.Drawable -> logoView.setImageDrawable(image.drawable)
            is CloseImage.Bitmap -> logoView.setImageBitmap(image.bitmap)
        }
    }

    /**
     * When the renderer calls the delegate, the camera starts at once if permission is already
     * granted. Otherwise the system dialog is requested with PERMISSION_REQUEST_CODE, and a denial
     * arrives in onRequestPermissionsResult. In both branches the renderer's screen size is
     * published on a background thread.
     */
    private fun setupPermissionsDelegate() {
        rendererView.setPermissionsDelegate {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startCamera()
            } else {
                simpleNameOf(this)
                permissionRequested = true
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CODE)
            }
            launch(Dispatchers.Default) {
                sessionObserver.screenSizeFlow.emit(rendererView.screenSize)
            }
        }
    }

    /**
     * Places the prompt heightPercentage percent down the area given by computeTopMargin and caps
     * its width at 90% of the screen width. The layout params are assigned back so the view takes
     * the new margin.
     */
    private fun updatePromptLayout(heightPercentage: Int) {
        val topMargin = computeTopMargin(heightPercentage)

        val params = promptTextView.layoutParams as FrameLayout.LayoutParams
        params.topMargin = topMargin
        promptTextView.layoutParams = params

        promptTextView.maxWidth = (resources.displayMetrics.widthPixels * 0.9).toInt()
    }

    /**
     * Posts finish to the main thread, because the close collectors in initFlows call this from
     * Dispatchers.Default.
     */
    internal fun closeUi() {
        launch(Dispatchers.Main) {
            finish()
        }
    }

    /**
     * Skips a prompt whose visual text is already shown, so a repeated event does not announce the
     * same message again; a null prompt is ignored.
     */
    private fun updatePrompt(prompt: PromptMessage?) {
        if (prompt != null && prompt.visual != promptTextView.text.toString()) {
            setPromptText(promptTextView, prompt.visual, prompt.audible)
        }
    }

    /**
     * Starts one coroutine per session flow in the given scope, all on Dispatchers.Default, and
     * each collector moves UI work onto Dispatchers.Main. onCreate runs this under
     * repeatOnLifecycle(CREATED), so the collectors end when the lifecycle drops below CREATED. It
     * returns the job of the last collector, the one for closeFlow.
     */
    internal suspend fun initFlows(scope: CoroutineScope): Job {
        scope.launch(Dispatchers.Default) {
            sessionObserver.displayOrientationFlow.emit(displayOrientation)
        }
        scope.launch(Dispatchers.Default) {
            sessionObserver.relativeOrientationFlow.emit(relativeOrientation)
        }
        scope.launch(Dispatchers.Default) {
            // combine emits only after each of the three flows has produced a value, so no debug
            // text appears until a non-null quality arrives. The overlay preference is checked on
            // each emission, so toggling the switch takes effect on the next update.
            combine(
                sessionObserver.statsFlow.distinctUntilChanged(),
                sessionObserver.faceEventFlow.distinctUntilChanged(),
                sessionObserver.qualityFlow.filterNotNull().distinctUntilChanged(),
            ) { stats, faceEvent, quality -> "$stats\n$faceEvent\n$quality" }
                .collect { debugText ->
                    if (preferences.isDebugOverlayEnabled) {
                        PlatformUtils.postToMainThread { binding.textViewDebug.text = debugText }
                    }
                }
        }
        scope.launch(Dispatchers.Default) {
            // Each distinct face event is handled on the main thread; an immediate repeat of the
            // same event is dropped here.
            sessionObserver.faceEventFlow.distinctUntilChanged().collect { faceEvent ->
                launch(Dispatchers.Main) { handleFaceEvent(faceEvent) }
            }
        }
        scope.launch(Dispatchers.Default) {
            // Reference equality is enough for enum states, so only a change of state reaches
            // setState.
            sessionObserver.promptStateFlow
                .distinctUntilChanged { old, new -> old === new }
                .collect { state ->
                    launch(Dispatchers.Main) { setState(state) }
                }
        }
        scope.launch(Dispatchers.Default) {
            // The emitted value is not read: each value that differs by reference from the
            // previous one starts flashing.
            sessionObserver.flashingFlow
                .distinctUntilChanged { old, new -> old === new }
                .collect {
                    launch(Dispatchers.Main) { startFlashing() }
                }
        }
        scope.launch(Dispatchers.Default) {
            // Every color is forwarded, repeats included, because no distinct filter is applied.
            sessionObserver.flashColorFlow.collect { color ->
                launch(Dispatchers.Main) { rendererView.flash(color) }
            }
        }
        scope.launch(Dispatchers.Default) {
            // Copies each completion value into notStartedFlow, which feeds the close check below.
            sessionObserver.completedFlow.collect { completed ->
                notStartedFlow.emit(completed)
            }
        }
        scope.launch(Dispatchers.Default) {
            sessionObserver.inactivityTimerFlow.collect { enabled ->
                // On the main thread, like finish, so the timer field has one writer.
                launch(Dispatchers.Main) {
                    if (enabled) {
                        startInactivityTimer()
                    } else {
                        stopInactivityTimer()
                    }
                }
            }
        }
        // For example, if completed arrives as true while startedFlow is still true, the combined
        // value is false. Once the end animation emits false to startedFlow, it turns true and
        // closeUi runs.
        scope.launch(Dispatchers.Default) {
            // close once the session has completed and the end animation is over
            combine(notStartedFlow, startedFlow) { completed, animating -> completed && !animating }
                .filter { it }
                .collect { closeUi() }
        }
        scope.launch(Dispatchers.Default) {
            sessionObserver.histogramFlow.collect { bitmap ->
                launch(Dispatchers.Main) { imageHistogramView.setImageBitmap(bitmap) }
            }
        }
        scope.launch(Dispatchers.Default) {
            sessionObserver.debugTextFlow.collect { text ->
                launch(Dispatchers.Main) { debugTextView.text = text }
            }
        }
        // Haptic patterns play directly on the Default thread, without switching to Main.
        scope.launch(Dispatchers.Default) {
            sessionObserver.hapticsFlow.collect { pattern ->
                vibrator.play(pattern)
            }
        }
        // The loop checks the activity's job, and delay also stops it when the lifecycle scope is
        // cancelled, whichever happens first.
        scope.launch(Dispatchers.Default) {
            // report the renderer's frame rate every 300 ms while the activity is alive
            while (job.isActive) {
                delay(300L)
                sessionObserver.frameRateFlow.emit(rendererView.frameRate)
            }
        }
        // closeUi posts finish to the main thread, so a close request from this background
        // collector still finishes on Main.
        return scope.launch(Dispatchers.Default) {
            sessionObserver.closeFlow.collect {
                closeUi()
            }
        }
    }

    /**
     * The PaintDrawable must be installed as the prompt background before setPromptBackgroundColor
     * runs, because that method only recolors a PaintDrawable. The oval's end color depends on the
     * assurance type: liveness uses its end color and every other type uses the GPA ready color.
     */
    private fun applyThemeColors() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        titleView.setTextColor(displayConfig.titleColor)
        header.setBackgroundColor(Color.TRANSPARENT)
        promptTextView.setTextColor(displayConfig.promptColor)
        promptTextView.background = PaintDrawable().apply {
            if (displayConfig.promptCornerRounded) {
                setCornerRadius(resources.getDimension(R.dimen.jallelor__prompt_text_corner_radius))
            }
        }
        setPromptBackgroundColor(displayConfig.promptBackgroundColor)
        if (sessionClaim.assuranceType == Type.LIVENESS) {
            hovalView.setHovalEndColor(displayConfig.livenessColors.endColor)
        } else {
            hovalView.setHovalEndColor(displayConfig.gpaColors.readyColor)
        }
    }

    /**
     * A resId of -1 means no text: the view is cleared and made invisible but keeps its space in
     * the layout.
     */
    private fun setTextOrHide(textView: TextView, resId: Int) {
        if (resId == -1) {
            textView.text = ""
            textView.visibility = View.INVISIBLE
        } else {
            textView.setText(resId)
            textView.visibility = View.VISIBLE
        }
    }

    /**
     * An empty or null visual text hides the view and clears its text and content description.
     * Otherwise a null accessibility text marks the prompt as not important for accessibility, so
     * it is not read, and a non-empty one cuts off current speech and is announced at once. For
     * example, ROLL_TOO_HIGH has no accessible text, so its prompt is shown but not spoken.
     */
    private fun setPromptText(
        textView: TextView,
        visualText: String?,
        accessibilityText: String?,
    ) {
        if (!visualText.isNullOrEmpty()) {
            promptTextView.importantForAccessibility = if (accessibilityText == null) {
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
            } else {
                View.IMPORTANT_FOR_ACCESSIBILITY_YES
            }
            textView.text = visualText
            if (accessibilityText != null && accessibilityText.isNotEmpty()) {
                interruptAccessibility()
                promptTextView.announceForAccessibility(accessibilityText)
            }
            textView.visibility = View.VISIBLE
        } else {
            textView.text = ""
            textView.contentDescription = ""
            textView.visibility = View.INVISIBLE
        }
    }

    /**
     * The title is announced only when its text changes, and the comparison runs before the new
     * text is set because it reads the old text.
     */
    private fun showTitle(text: String) {
        titleView.visibility = View.VISIBLE
        if (text != titleView.text.toString()) {
            titleView.announceForAccessibility(text)
        }
        titleView.text = text
    }

    /**
     * A repeat of the current state is ignored. A LIVENESS_SUPPLEMENTARY_FRAME request after
     * scanning, stopping or finishing is dropped without being recorded, so the liveness flow
     * cannot step back. States with no branch below are still recorded as current.
     */
    internal fun setState(newState: PromptState) {
        val previousState = currentState
        if (previousState == newState) return
        if (newState == PromptState.LIVENESS_SUPPLEMENTARY_FRAME && (
                previousState == PromptState.LIVENESS_SCAN ||
                    previousState == PromptState.LIVENESS_STOP_SCAN ||
                    previousState == PromptState.LIVENESS_FINISH
                )
        ) return
        when (newState) {
            PromptState.GPA_NO_FACE -> {
                hovalView.setForegroundGColor(displayConfig.gpaColors.notReadyColor)
            }
            PromptState.GPA_FLASHING_STARTING -> {
                promptTextView.visibility = View.INVISIBLE
                hovalView.resetFlashing()
            }
            PromptState.LIVENESS_FINISH -> {
                hovalView.setForegroundGColor(displayConfig.livenessColors.endColor)
                playLaEndAnimation()
            }
            PromptState.GPA_INIT_SUPPLEMENTARY,
            PromptState.GPA_INIT_NO_SUPPLEMENTARY -> {
                hovalView.resetHoval()
                hovalView.setForegroundGColor(displayConfig.gpaColors.notReadyColor)
            }
            PromptState.LIVENESS_INIT -> hovalView.setForegroundGColor(displayConfig.livenessColors.startColor)
            else -> {
            }
        }
        // Recorded last so that the checks above compare against the previous state.
        currentState = newState
    }

    /**
     * Runs on the main thread. The first when sets the state and the second picks the prompt
     * strings. For example, READY sets GPA_FACE, vibrates and starts the countdown only if none is
     * running; TOO_BRIGHT resets a running countdown, paints the oval not-ready and shows the
     * too-bright prompt.
     */
    private fun handleFaceEvent(status: FaceEvent) {
        when (status) {
            FaceEvent.END_FACE_PATH -> setState(PromptState.LIVENESS_FINISH)
            FaceEvent.READY -> {
                setState(PromptState.GPA_FACE)
                vibrator.play(Haptics.Pattern.FACE_FOUND)
            }
            FaceEvent.FACE_PATH,
            FaceEvent.NO_FACE_PATH,
            FaceEvent.TOO_FAR_FACE_PATH,
            FaceEvent.TOO_CLOSE_FACE_PATH -> { // path-only events leave the current state unchanged
            }
            else -> {
                // Any event not listed above is a face problem, so a running countdown is
                // cancelled through resetUi before the state becomes GPA_NO_FACE.
                if (countDownTimer != null) {
                    resetUi()
                }
                setState(PromptState.GPA_NO_FACE)
            }
        }
        // The oval receives every event, including the path-only events that leave the state
        // unchanged.
        hovalView.setFaceEvent(status)
        // This when is used as an expression, so it must cover each FaceEvent; a null result, as
        // for READY, shows no prompt.
        when (status) {
            FaceEvent.END_FACE_PATH -> pair(
                R.string.jallelor__prompt_liveness_scan_completed,
                R.string.jallelor__prompt_liveness_scan_completed
            )
            // READY shows no prompt itself, because startCountdown sends the get-ready prompt.
            FaceEvent.READY -> {
                if (countDownTimer == null) {
                    startCountdown()
                }
                null
            }
            FaceEvent.FACE_PATH -> pair(R.string.jallelor__prompt_align_face, R.string.jallelor__accessibility_prompt_align_face)
            FaceEvent.NO_FACE_PATH -> pair(R.string.jallelor__prompt_align_face, R.string.jallelor__accessibility_prompt_align_face)
            FaceEvent.TOO_FAR_FACE_PATH -> pair(R.string.jallelor__prompt_too_far, R.string.jallelor__prompt_too_far)
            FaceEvent.TOO_CLOSE_FACE_PATH -> pair(R.string.jallelor__prompt_too_close, R.string.jallelor__prompt_too_close)
            FaceEvent.NO_FACE -> pair(R.string.jallelor__prompt_align_face, R.string.jallelor__accessibility_prompt_align_face)
            FaceEvent.TOO_FAR -> pair(R.string.jallelor__prompt_too_far, R.string.jallelor__prompt_too_far)
            FaceEvent.TOO_CLOSE -> pair(R.string.jallelor__prompt_too_close, R.string.jallelor__prompt_too_close)
            FaceEvent.TOO_BRIGHT -> pair(R.string.jallelor__prompt_too_bright, R.string.jallelor__prompt_too_bright)
            // The roll, yaw and pitch prompts pass no accessibility string, so setPromptText marks
            // them as not important for accessibility and does not announce them.
            FaceEvent.ROLL_TOO_HIGH -> pair(R.string.jallelor__prompt_roll_too_high)
            FaceEvent.ROLL_TOO_LOW -> pair(R.string.jallelor__prompt_roll_too_low)
            FaceEvent.YAW_TOO_HIGH -> pair(R.string.jallelor__prompt_yaw_too_high)
            FaceEvent.YAW_TOO_LOW -> pair(R.string.jallelor__prompt_yaw_too_low)
            FaceEvent.PITCH_TOO_LOW -> pair(R.string.jallelor__prompt_pitch_too_low)
            FaceEvent.PITCH_TOO_HIGH -> pair(R.string.jallelor__prompt_pitch_too_high)
        }?.let { (text, accessibility) ->
            showPrompt(text, accessibility)
        }
    }

    /**
     * Accessibility defaults to null, which means the prompt is shown but not spoken.
     */
    private fun pair(text: Int, accessibility: Int? = null): Pair<Int, Int?> = Pair(text, accessibility)

    /**
     * Resolves the string resources and hands the prompt to promptChannel, which applies it on the
     * main thread.
     */
    private fun showPrompt(text: Int, accessibility: Int?) {
        sendPrompt(
            getString(text),
            if (accessibility == null) null else getString(accessibility)
        )
    }

    private fun sendPrompt(text: String, accessibility: String?) {
        promptChannel.submit(PromptMessage(text, accessibility))
    }

    /**
     * Runs on the main thread for each flashing signal. It plays the haptic and announces
     * scanning, then hides the title row and the prompt before the renderer starts flashing; the
     * prompt is made transparent as well as set to GONE.
     */
    private fun startFlashing() {
        vibrator.play(Haptics.Pattern.START_FLASHING)
        interruptAccessibility()
        promptTextView.announceForAccessibility(getString(R.string.jallelor__accessibility_prompt_scanning))
        shimmerLogoView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // GPA_FLASHING_STARTING hides the prompt and resets the oval's flashing before the
        // renderer flash begins.
        setState(PromptState.GPA_FLASHING_STARTING)
        (titleView.parent as View).visibility = View.INVISIBLE
        promptTextView.setTextColor(Color.TRANSPARENT)
        promptTextView.setBackgroundColor(Color.TRANSPARENT)
        promptTextView.visibility = View.GONE
        rendererView.startFlash()
    }

    /**
     * The histogram and debug text follow the overlay preference, not the debug preference that
     * decides whether the switch is shown.
     */
    private fun updateDebugViews() {
        debugTextView.visibility = if (preferences.isDebugOverlayEnabled) View.VISIBLE else View.INVISIBLE
        imageHistogramView.visibility = if (preferences.isDebugOverlayEnabled) View.VISIBLE else View.INVISIBLE
    }

    private fun onDebugOverlayToggled(buttonView: CompoundButton, isChecked: Boolean) {
        preferences.setDebugOverlayEnabled(isChecked)
        updateDebugViews()
    }

    /**
     * Called once from onCreate while currentState is still null, so the chosen initial state is
     * always applied; other assurance types get no initial state.
     */
    private fun showInitialPrompt() {
        if (sessionClaim.assuranceType == Type.GENUINE_PRESENCE_ASSURANCE) {
            if (sessionClaim.supplementaryEnabled) {
                setState(PromptState.GPA_INIT_SUPPLEMENTARY)
            } else {
                setState(PromptState.GPA_INIT_NO_SUPPLEMENTARY)
            }
        }
        if (sessionClaim.assuranceType == Type.LIVENESS) {
            setState(PromptState.LIVENESS_INIT)
        }
    }

    private fun setPromptBackgroundColor(color: Int) {
        val background = promptTextView.background
        if (background is PaintDrawable) {
            background.paint.color = color
        }
    }

    /**
     * The height is the screen width times 0.9 times 1.3333334, and the margin centers that height
     * and then moves down by whole hundredths of it. For example, width 1080 and height 2340 give
     * a height of 1296 and a center offset of 1170 - 648 = 522. Then 1296 / 100 = 12 in integer
     * division, and 12 * 10 = 120, so the top margin is 642.
     */
    private fun computeTopMargin(heightPercentage: Int): Int {
        val displayMetric = resources.displayMetrics
        val height = (displayMetric.widthPixels * 0.9 * 1.3333334f).toInt()
        val topMargin = (displayMetric.heightPixels / 2 - height / 2) + (height / 100 * heightPercentage)
        return topMargin
    }

    /**
     * The first callback sets the renderer's end-animation flag. The second emits false to
     * startedFlow, which lets the close check in initFlows fire once the session has completed.
     * Main.immediate runs it without another dispatch when the caller is already on the main
     * thread.
     */
    private fun playLaEndAnimation() {
        hovalView.animateEnd(
            {
                rendererView.setLAEndAnimationFlag(true)
            }, {
                launch(Dispatchers.Main.immediate) {
                    startedFlow.emit(false)
                }
            }, 600, 400
        )
    }

    /**
     * Called from both onStop and onDestroy; only while the activity is finishing does it stop the
     * renderer and report Closed.
     */
    private fun handleActivityFinishing() {
        if (isFinishing) {
            rendererView.stop()
            launch(Dispatchers.Main) {
                sessionObserver.resultFlow.emit(SessionResult.Closed)
            }
        }
    }

    /**
     * The steps depend on one another: every view access needs the binding, initOrientation needs
     * the camera info, and initOrientation creates the preferences and haptics that setupViews and
     * the flows use.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityFullScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // If camera info is missing, the !! throws. That failure, or one in CameraApiImpl, ends
        // the activity before any view or flow setup.
        try {
            cameraInfo = sessionObserver.cameraInfoFlow.value!!
            cameraAPI = CameraApiImpl(sessionObserver.frameSizeFlow, cameraInfo)
        } catch (e: Exception) {
            finish()
            return
        }

        initOrientation()
        setupViews()
        // initFlows runs while the lifecycle is at least CREATED, which lasts until the activity
        // is destroyed.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                initFlows(this)
            }
        }
        setupFonts()
        configureWindow()
        applyThemeColors()
        showInitialPrompt()
        setupPermissionsDelegate()
    }

    /**
     * Font.Resource and Font.Path load a typeface; any other font leaves the default typeface on
     * the title and the prompt.
     */
    private fun setupFonts() {
        val typeface = when (val font = displayConfig.font) {
            is Font.Resource -> typefaceFromResource(this, font.resId)
            is Font.Path -> typefaceFromAsset(this, font.path)
            else -> null
        }
        if (typeface != null) {
            applyTypeface(promptTextView, typeface)
            applyTypeface(titleView, typeface)
        }
    }

    /**
     * FLAG_SECURE blocks screenshots and screen recording unless the config allows them.
     * Keep-screen-on and full brightness are switched off again in onStop.
     */
    private fun configureWindow() {
        hideSystemUi()
        if (!displayConfig.screenshotsEnabled) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE,
            )
        }
        WindowController(window).apply {
            keepScreenOn(true)
            fullBrightness(true)
        }
    }

    /**
     * Stops any running timer first, so at most one exists; the new timer's callback moves the
     * state to LIVENESS_STOP_SCAN.
     */
    private fun startInactivityTimer() = stopInactivityTimer().also {
        inactivityTimer = InactivityTimer(1000L, false) { setState(PromptState.LIVENESS_STOP_SCAN) }
    }

    /**
     * Needs cameraInfo, so it runs after onCreate has read it. The relative orientation combines
     * the camera sensor's orientation with the detected display orientation.
     */
    private fun initOrientation() {
        displayOrientation = DisplayOrientation.detect(this)
        relativeOrientation = OrientationUtils.getAngleOfCameraRelativeToDisplay(
            cameraInfo.orientation, displayOrientation
        )
        preferences = Preferences(this)
        vibrator = Haptics(this)
    }

    /**
     * Passes the camera API, the display config, the relative orientation and the claim's
     * assurance type to the renderer.
     */
    private fun startCamera() {
        if (!cameraStarted) {
            cameraStarted = true
            rendererView.start(
                cameraAPI,
                displayConfig,
                relativeOrientation,
                sessionClaim.assuranceType,
            )
        }
    }

    /**
     * The prompt is made visible and then emptied and hidden by setTextOrHide(-1). It therefore
     * starts out invisible, 10% down the prompt area, until the first prompt arrives.
     */
    private fun setupViews() {
        promptTextView.visibility = View.VISIBLE
        updatePromptLayout(10)
        setTextOrHide(promptTextView, -1)
        showTitle(PlatformUtils.firstNonNull(displayConfig.title, "")!!)

        updateLogoImage()

        if (!displayConfig.orientation.isPortrait) {
            titleView.maxLines = 1
        }

        imageHistogramView.visibility = if (preferences.isDebugEnabled) View.VISIBLE else View.INVISIBLE
        // The listener is attached before isChecked is set, so when the stored value differs from
        // the switch's starting state, setting isChecked fires the listener and stores the same
        // value again.
        debugOverlaySwitch.setOnCheckedChangeListener { buttonView, isChecked -> onDebugOverlayToggled(buttonView, isChecked) }
        debugOverlaySwitch.isChecked = preferences.isDebugOverlayEnabled
        // The switch shows only in debug mode and is removed from the layout otherwise.
        debugOverlaySwitch.visibility = if (preferences.isDebugEnabled) View.VISIBLE else View.GONE
        updateDebugViews()

        setupCloseButton()
        applyNaturalFilterStyle()

        // The shimmer starts only when the claim is visible; otherwise the logo stays invisible
        // and idle.
        shimmerLogoView.visibility = if (sessionClaim.isVisible) {
            shimmerLogoView.startShimmer()
            View.VISIBLE
        } else {
            View.INVISIBLE
        }

        hovalView.setSurroundColor(displayConfig.surroundColor)
    }

    /**
     * Sends the get-ready prompt with no worker delay and marks the prompt as not important for
     * accessibility while the countdown runs. The timer runs 2000 ms with 1000 ms ticks; the first
     * tick comes with about 2000 ms left, so the starting animation stops on a later tick with
     * 1000 ms or less left. On finish the field is cleared and countdownFinishedFlow emits on a
     * background thread.
     */
    private fun startCountdown() {
        promptTextView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        showPrompt(R.string.jallelor__prompt_get_ready, R.string.jallelor__prompt_get_ready)
        promptChannel.setDelayMillis(0L)
        interruptAccessibility()
        countDownTimer = object : CountDownTimer(2000L, 1000L) {
            override fun onFinish() {
                countDownTimer?.cancel()
                countDownTimer = null
                this@FullScreenActivity.launch(Dispatchers.Default) {
                    sessionObserver.countdownFinishedFlow.emit(Unit)
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                if (millisUntilFinished <= 1000L) {
                    hovalView.stopStartingAnimation()
                }
            }
        }.start()
    }

    /**
     * Looks up the accessibility manager once and caches it; speech is interrupted only while
     * accessibility is enabled.
     */
    private fun interruptAccessibility() {

        if (accessibilityManager == null) {
            accessibilityManager = getSystemService(ACCESSIBILITY_SERVICE) as AccessibilityManager
        }

        if (accessibilityManager?.isEnabled == true) {
            // stop any speech in progress so the next announcement is heard right away
            accessibilityManager?.interrupt()
        }
    }

    /**
     * Clears the end-animation flag, the inactivity timer and the countdown before finishing, so a
     * cancelled countdown cannot emit countdownFinishedFlow afterwards.
     */
    override fun finish() {
        rendererView.setLAEndAnimationFlag(false)
        stopInactivityTimer()
        resetUi()
        super.finish()
    }

    /**
     * Reports Cancelled before the default back handling finishes the activity. onPause then sees
     * isFinishing and does not report a second cancellation.
     */
    override fun onBackPressed() {
        launch(Dispatchers.Default) {
            sessionObserver.resultFlow.emit(SessionResult.Cancelled)
        }
        super.onBackPressed()
    }

    /**
     * Tears down the timers, animations and prompt worker, then cancels job, which cancels every
     * coroutine launched through this activity's scope.
     */
    override fun onDestroy() {
        handleActivityFinishing()
        stopInactivityTimer()
        countDownTimer?.cancel()
        hovalView.stopAll()
        shimmerLogoView.stop()
        promptChannel.shutdown()
        if (job.isActive) {
            job.cancel()
        }
        super.onDestroy()
    }

    override fun onPause() {
        // a pause caused by the camera permission dialog does not cancel the session
        if (!isFinishing && !permissionRequested) {
            launch(Dispatchers.Default) {
                sessionObserver.resultFlow.emit(SessionResult.Cancelled)
            }
        }
        // Cleared on every pause, so only the first pause after a permission request is excused.
        permissionRequested = false
        super.onPause()
        rendererView.onPause()
    }

    /**
     * Only a denial of this activity's own request produces an Error result; an empty grantResults
     * array is ignored.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.isNotEmpty() &&
            grantResults[0] != PackageManager.PERMISSION_GRANTED
        ) {
            launch(Dispatchers.Default) {
                sessionObserver.resultFlow.emit(SessionResult.Error(CameraPermissionException(this@FullScreenActivity)))
            }
        }
    }

    /**
     * Each return to the foreground cuts off speech, resumes the renderer and hides the system
     * bars again.
     */
    override fun onResume() {
        super.onResume()
        interruptAccessibility()
        rendererView.onResume()
        hideSystemUi()
    }

    /**
     * Restores normal brightness and the normal screen timeout whenever the activity leaves the
     * screen.
     */
    override fun onStop() {
        window.setFullBrightness(false)
        window.setKeepScreenOn(false)
        handleActivityFinishing()
        super.onStop()
    }

    companion object {
        /**
         * onRequestPermissionsResult checks the result's request code against this value, the one
         * passed to requestPermissions.
         */
        private const val PERMISSION_REQUEST_CODE = 2001
    }
}
