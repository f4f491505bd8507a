/*
 * Opens FullPortraitActivity against a ScannerFlows built from flows the test owns, published
 * through InternalRoot.observer before the activity is created. The test drives the screen by
 * setting or emitting on those flows. It reads what the screen reports, such as countdown
 * completion, cancel, close and errors, from their replay caches. tearDown takes every opened
 * activity through pause, stop and destroy, then clears the observer.
 */
package com.jallelor.sdk.impl.ui

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.os.Looper
import android.util.Size
import android.view.View
import android.widget.TextView
import com.jallelor.sdk.R
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.cameray.CameraOptions
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.claim.Claim
import com.jallelor.sdk.core.FlashColor
import com.jallelor.sdk.core.GpaViewAction
import com.jallelor.sdk.core.GpaViewEvent
import com.jallelor.sdk.core.exception.CameraPermissionException
import com.jallelor.sdk.encoder.stats.Summary
import com.jallelor.sdk.events.ScannerEvent
import com.jallelor.sdk.events.ViewEvent
import com.jallelor.sdk.face.FaceEvent
import com.jallelor.sdk.graphics.jallelor.OpenGLRenderer
import com.jallelor.sdk.options.Options
import com.jallelor.sdk.scanner.ScannerFlows
import com.jallelor.sdk.telemetry.InternalRoot
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CaptureScreenTest {
    /**
     * Each flow replays its last 16 values and drops the oldest beyond that. tryEmit therefore
     * never fails, and the test can still see values emitted before it looked.
     */
    private fun <T> events() = MutableSharedFlow<T>(replay = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    private val gpaClaim = Claim(JSONObject().put("sessionId", "s1").put("assuranceType", "GENUINE_PRESENCE_ASSURANCE"))
    private val texture = events<SurfaceTexture?>()
    private val gpaViewState = MutableStateFlow(FaceEvent.NO_FACE)
    private val gpaViewEvents = events<GpaViewEvent>()
    private val gpaViewActions = events<GpaViewAction>()
    private val flashes = events<FlashColor>()
    private val viewActions = events<ScannerEvent>()
    private val viewEvents = events<ViewEvent>()
    /**
     * Arguments are positional. The screen reads the title "Scan", a front CameraInfo with 270 and
     * 4.0, and a 640 x 480 size. The flows held in fields are the ones the tests drive or inspect.
     */
    private val flows = ScannerFlows(
        Options.DisplayConfig(title = "Scan"), texture, MutableStateFlow(CameraInfo(270, CameraOptions.FRONT, 4.0)),
        MutableStateFlow(Size(640, 480)), events(), MutableStateFlow(gpaClaim), MutableStateFlow<Orientation?>(null),
        MutableStateFlow<Orientation?>(null), MutableStateFlow(Summary(0.0, 0.0, 0.0, 0)), MutableStateFlow<Size?>(null),
        events(), gpaViewState, MutableStateFlow(FaceEvent.NO_FACE_PATH), gpaViewEvents, gpaViewActions, flashes,
        events(), events(), viewActions, viewEvents, MutableStateFlow<String?>(null)
    )

    /** Lets the collectors (on other threads) and the main looper run until the condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        // At most 100 rounds 20 ms apart, about 2 seconds, before the final assertion reports the
        // failure.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        assertTrue("condition not reached", condition())
    }

    /**
     * Keeps the controller of every opened screen so tearDown can finish each lifecycle.
     */
    private val screens = mutableListOf<org.robolectric.android.controller.ActivityController<FullPortraitActivity>>()

    /**
     * setup takes the activity through create, start and resume before it is returned.
     */
    private fun open(): FullScreenActivity =
        Robolectric.buildActivity(FullPortraitActivity::class.java).also { screens += it }.setup().get()

    private fun start(grant: Boolean): FullScreenActivity {
        // Set before open, because the activity is built during open.
        InternalRoot.observer = flows
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        return open()
    }

    @After
    fun tearDown() {
        screens.forEach { it.pause().stop().destroy() }
        // Cleared so a later test does not pick up this test's flows.
        InternalRoot.observer = null
    }

    @Test
    fun screenShowsPromptsCountsDownFlashesAndReportsCancel() {
        val activity = start(grant = true)
        val prompt = activity.requireViewById<TextView>(R.id.jallelor__promptTextView)
        // The title comes from the DisplayConfig given to ScannerFlows.
        assertEquals("Scan", activity.requireViewById<TextView>(R.id.jallelor__titleTextView).text.toString())

        // Each face state shows its own prompt string.
        gpaViewState.value = FaceEvent.TOO_FAR
        waitFor { prompt.text.toString() == activity.getString(R.string.jallelor__prompt_too_far) }
        gpaViewState.value = FaceEvent.READY
        waitFor { prompt.text.toString() == activity.getString(R.string.jallelor__prompt_get_ready) }
        // Moves the main looper's clock 3 seconds ahead, so the countdown's delayed steps run
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor { gpaViewEvents.replayCache.contains(GpaViewEvent.COUNTDOWN_COMPLETE) }

        val renderer = activity.requireViewById<OpenGLRenderer>(R.id.jallelor__rendererView)
        // StartFlashing must set the renderer flashing and hide the prompt.
        gpaViewActions.tryEmit(GpaViewAction.StartFlashing)
        waitFor { renderer.flashing && prompt.visibility == View.GONE }
        // The flash colour must become the renderer's background.
        flashes.tryEmit(FlashColor(Color.RED, 0.5f, 100))
        waitFor { (renderer.background as? android.graphics.drawable.ColorDrawable)?.color == Color.RED }

        // The back press reports Cancelled. Closed is expected only after the activity is paused
        // and stopped.
        activity.onBackPressed()
        waitFor { viewEvents.replayCache.contains(ViewEvent.Cancelled) }
        // Removed from screens so tearDown does not run this activity's lifecycle a second time.
        val closed = screens.removeAt(0).pause().stop()
        waitFor { viewEvents.replayCache.contains(ViewEvent.Closed) }
        closed.destroy()
    }

    @Test
    fun cameraPermissionStartsThePreviewOrEndsTheSession() {
        start(grant = true)
        // With the permission granted, the preview hands a non-null SurfaceTexture to the texture
        // flow.
        waitFor { texture.replayCache.any { it != null } }

        // Emptied so any texture from the second screen would show up.
        texture.resetReplayCache()
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        val denied = open()
        // While the permission is denied, the screen emits no texture.
        assertTrue(texture.replayCache.isEmpty())
        assertEquals(Manifest.permission.CAMERA, shadowOf(denied).lastRequestedPermission.requestedPermissions[0])
        // Answers the screen's request with code 2001 and a denial. This must end in an Error
        // event carrying CameraPermissionException.
        denied.onRequestPermissionsResult(2001, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor { viewEvents.replayCache.any { it is ViewEvent.Error && it.value is CameraPermissionException } }
    }

    @Test
    fun debugOverlaySwitchShowsOnlyWhenDebugging() {
        val plain = start(grant = true)
        // Without the debuggable flag, the switch stays gone.
        assertEquals(View.GONE, plain.requireViewById<View>(R.id.jallelor__debugOverlaySwitch).visibility)

        // Sets the debuggable flag on the application before the second screen opens.
        RuntimeEnvironment.getApplication().applicationInfo.flags =
            RuntimeEnvironment.getApplication().applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val debug = open()
        val switch = debug.requireViewById<android.widget.CompoundButton>(R.id.jallelor__debugOverlaySwitch)
        assertEquals(View.VISIBLE, switch.visibility)
        // The debug text stays invisible until the switch is checked.
        assertEquals(View.INVISIBLE, debug.requireViewById<View>(R.id.jallelor__textViewDebug).visibility)
        switch.isChecked = true
        assertEquals(View.VISIBLE, debug.requireViewById<View>(R.id.jallelor__textViewDebug).visibility)
    }
}
