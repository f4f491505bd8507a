/*
 * Runs whole sessions end to end under Robolectric against a local LivenessStreamingServer, and
 * checks the state each session ends in against the lines the server recorded in its received
 * list. start creates and registers a server, then opens a session on the URL that server.start
 * returns. runWithScreen grants the camera permission and builds each activity the SDK launches,
 * pumping the main looper until the session is no longer active. Frames come from
 * CameraProvider.scene, which tests refill with movingFace's two bitmaps. The @Before gives the
 * shadow SensorManager its motion sensors before every test, and closeServers shuts every listed
 * server afterwards.
 */
package com.jallelor.sdk

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import com.jallelor.sdk.cameray.CameraProvider
import com.jallelor.sdk.core.exception.CaptureAlreadyActiveException
import com.jallelor.sdk.core.exception.NetworkException
import com.jallelor.sdk.core.exception.ServerException
import com.jallelor.sdk.logging.IPLog
import com.jallelor.sdk.scanner.ClientOptions
import com.jallelor.sdk.session2.SessionController
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import servers.LivenessStreamingServer

@RunWith(RobolectricTestRunner::class)
class JalleLorSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every server created in this class is added here so closeServers can shut it. start also
     * puts the list's size in the token, so a test's first session gets "token-1" and its second
     * "token-2".
     */
    private val servers = mutableListOf<LivenessStreamingServer>()

    /** The device has the motion sensors the liveness check asks for. */
    @Before
    fun motionSensors() = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE,
        Sensor.TYPE_GRAVITY, Sensor.TYPE_ROTATION_VECTOR).forEach {
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(it))
    }

    @After
    fun closeServers() = servers.forEach { it.close() }

    private fun start(mode: String = "normal", timeoutSeconds: Long = 10, type: String = "LIVENESS"): Pair<JalleLor.Session, LivenessStreamingServer> {
        // The server's second argument is 4 for a LIVENESS session and 2 for any other type, for
        // example 2 for GENUINE_PRESENCE_ASSURANCE. mode picks how the server answers; the tests
        // below use "normal", "error" and "silent".
        val server = LivenessStreamingServer(type, if (type == "LIVENESS") 4 else 2, mode).also { servers.add(it) }
        val options = ClientOptions(networkOptions = ClientOptions.NetworkOptions(timeoutSeconds))
        return JalleLor.startSession(app, server.start(), "token-${servers.size}", options) to server
    }

    /**
     * Polls what every 20 ms and idles the main looper between checks, so work posted to the main
     * thread can run. Once the deadline passes, check throws IllegalStateException with "timed
     * out", which fails the test.
     */
    private fun waitFor(seconds: Int = 15, what: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /**
     * Reads the state only after the session stops being active, so the value is the final one and
     * not an intermediate state.
     */
    private fun finalState(session: JalleLor.Session): JalleLorState {
        waitFor { !session.isActive }
        return session.currentState
    }

    /** A face that moves between frames: the camera films these in turn. */
    private fun movingFace() = listOf(0, 10).map { dx ->
        Bitmap.createBitmap(IntArray(160 * 120) { i ->
            val x = i % 160 - 80 - dx
            // Pixel index i maps to column i % 160 and row i / 160. x and y are offsets from the
            // ellipse centre at column 80 + dx, row 60, so dx = 10 moves the face 10 pixels right
            // in the second bitmap.
            val y = i / 160 - 60
            // Pixels inside the ellipse get the skin tone and the rest get the dark background.
            // The half-width is 30 (30² = 900) and the half-height is 40 (40² = 1600). For
            // example, column 110, row 60 with dx 0 gives x = 30 and y = 0, a sum of exactly 1, so
            // that pixel is still face.
            if (x * x / 900.0 + y * y / 1600.0 <= 1) Color.rgb(224, 172, 135) else Color.rgb(60, 70, 90)
        }, 160, 120, Bitmap.Config.ARGB_8888)
    }

    /** Runs the session to its end, opening the capture screen when the SDK asks Android for it. */
    private fun runWithScreen(session: JalleLor.Session): JalleLorState {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        waitFor(30) {
            // nextStartedActivity takes the intent off the shadow's queue, so each launched
            // activity is built once. setup then runs it through create, start and resume with the
            // intent the SDK sent.
            shadowOf(app).nextStartedActivity?.let {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup()
            }
            // The loop ends when the session stops being active, with up to 30 seconds allowed for
            // a full capture.
            !session.isActive
        }
        return session.currentState
    }

    @Test
    fun livenessSessionEndsWithTheServersResult() {
        // The scene is not owned by this test, so it is cleared before the two moving-face bitmaps
        // go in.
        CameraProvider.scene.apply { clear(); addAll(movingFace()) }
        val (session, server) = start()
        val state = runWithScreen(session)
        // single fails unless the server recorded exactly one result line.
        val verdict = server.received.single { it.startsWith("result ") }
        // The outcome is not fixed: the session must end in Success exactly when the server's
        // result line starts with "result success".
        assertEquals(verdict.startsWith("result success"), state is JalleLorState.Success)
        // the frames were streamed, the last in full after the telemetry, and the result was acked
        assertTrue(server.received.indexOfFirst { it.startsWith("telemetry") } < server.received.indexOfFirst { it.contains("full=true") })
        // The ack may reach the server after the session has ended, so the test polls for it
        // instead of reading the list once.
        waitFor { server.received.any { it.startsWith("ack ") } }
    }

    @Test
    fun genuinePresenceSessionEndsWithTheServersResult() {
        CameraProvider.scene.apply { clear(); addAll(movingFace()) }
        val (session, server) = start(type = "GENUINE_PRESENCE_ASSURANCE")
        val state = runWithScreen(session)
        val verdict = server.received.single { it.startsWith("result ") }
        assertEquals(verdict.startsWith("result success"), state is JalleLorState.Success)
        assertTrue(server.received.any { it.startsWith("lux ") })
        // a passed check comes with the selfie
        assertNotNull((state as JalleLorState.Success).result.frame)
    }

    @Test
    fun stillPhotoAfterALiveSessionOnTheSameServerIsNotLive() {
        // One server with its default settings serves both sessions, so the still face is judged
        // by the same server that saw the live one.
        val url = LivenessStreamingServer().also { servers.add(it) }.start()
        val options = ClientOptions(networkOptions = ClientOptions.NetworkOptions(10))
        CameraProvider.scene.apply { clear(); addAll(movingFace()) }
        assertTrue(runWithScreen(JalleLor.startSession(app, url, "token-live", options)) is JalleLorState.Success)
        // Removing the second bitmap leaves a face that never moves between frames.
        CameraProvider.scene.removeAt(1)
        // The cast fails with ClassCastException unless the second session ends in Failure.
        val still = runWithScreen(JalleLor.startSession(app, url, "token-still", options)) as JalleLorState.Failure
        assertEquals(FailureReason.NOT_LIVE, still.result.reason)
    }

    @Test
    fun cancelAfterTheClaimTellsTheServer() {
        val (session, server) = start()
        // the claim opened the capture screen
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        session.cancel()
        // The cancel came through the session's own API, so the source is APP.
        assertEquals(JalleLorState.Cancelled(CancelSource.APP), finalState(session))
        // The server records the cancel as "text user_cancelled", possibly after the session has
        // ended.
        waitFor { "text user_cancelled" in server.received }
    }

    @Test
    fun serverErrorEndsInServerError() {
        // In "error" mode the server refuses the session. The state must be Error carrying a
        // ServerException whose reason is "Token rejected".
        val (session, _) = start(mode = "error")
        val state = finalState(session) as JalleLorState.Error
        assertTrue(state.exception is ServerException)
        assertEquals("Token rejected", state.exception.reason)
    }

    @Test
    fun silentServerTimesOut() {
        // A server that never answers, with a 1-second timeout, must end in NetworkException with
        // reason "Socket timeout", well inside finalState's 15 seconds.
        val (session, _) = start(mode = "silent", timeoutSeconds = 1)
        val state = finalState(session) as JalleLorState.Error
        assertTrue(state.exception is NetworkException)
        assertEquals("Socket timeout", state.exception.reason)
    }

    @Test
    fun secondSessionWhileOneRunsIsRefused() {
        val (first, _) = start()
        // The refusal is immediate, so the second session's currentState is read without waiting.
        val (second, _) = start()
        assertTrue((second.currentState as JalleLorState.Error).exception is CaptureAlreadyActiveException)
        // Ending the first session leaves no capture active for the next test.
        first.cancel()
        finalState(first)
    }

    @Test
    fun logLevelFiltersTheSdkLog() {
        val (session, _) = start()
        // The level is set on SessionController, not on the session. At ERROR, IPLog.w is dropped
        // and IPLog.e is written, so only "kept" reaches ShadowLog.
        SessionController.setLevel(Log.ERROR)
        IPLog.w("tag", "dropped")
        IPLog.e("tag", "kept")
        assertEquals(listOf("kept"), ShadowLog.getLogsForTag("tag").map { it.msg })
        // The level is set to WARN before the session ends, because it is held by
        // SessionController and not by this session.
        SessionController.setLevel(Log.WARN)
        session.cancel()
        finalState(session)
    }
}
