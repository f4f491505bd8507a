/*
 * Runs the face scan from the Dart side of the Flutter plugin against a local identity backend and
 * a liveness streaming server, on a Robolectric device that has camera permission and motion
 * sensors. Each test points the SDK at the servers through system properties, launches
 * MainActivity, calls init and startFace through DartSide, and then checks the step events the
 * plugin sends back. tearDown cancels any live liveness session and waits for it to end before
 * closing both servers, because that session is shared by the whole process.
 */
package com.ixrerex.core.face

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import com.ixrerex.core.face.scanpart.FaceScanPart
import com.ixrerex.jumiomobilesdk.DartSide
import com.jallelor.sdk.JalleLor
import com.jallelor.sdk.cameray.CameraProvider
import com.selnenix.bitopronew.MainActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import servers.IdentityServer
import servers.LivenessStreamingServer

/** The face scan part run from Dart through the SDK's plugin, the backend and the liveness server stand-ins. */
@RunWith(RobolectricTestRunner::class)
class FaceScanTest {
    private lateinit var backend: IdentityServer
    /**
     * Assigned only in start, which each test calls before tearDown closes it.
     */
    private lateinit var liveness: LivenessStreamingServer
    private lateinit var dart: DartSide

    private fun start(mode: String = "normal") {
        // The mode chooses how the server answers; these tests use "normal" and "error".
        liveness = LivenessStreamingServer("LIVENESS", 4, mode)
        // start returns the server's URL. It is published under STREAMING_URL before the activity
        // and init run, so the scan part finds it.
        System.setProperty(FaceScanPart.STREAMING_URL, liveness.start())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = DartSide(activity.flutterEngine.dartExecutor)
        // init with the token the backend accepts must come before startFace, which begins the
        // PREPARE step.
        dart.call("init", mapOf("token" to TOKEN, "dataCenter" to "EU"))
        dart.call("startFace", mapOf("verificationType" to "JALLELOR_STANDARD"))
    }

    @Before
    fun setUp() {
        // a device with the camera and the motion sensors the liveness check asks for
        val app = RuntimeEnvironment.getApplication()
        // Granting the camera permission keeps the scan from stopping at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val sensors = app.getSystemService(SensorManager::class.java)
        listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY,
            Sensor.TYPE_ROTATION_VECTOR).forEach { shadowOf(sensors).addSensor(ShadowSensor.newInstance(it)) }
        // The backend accepts only TOKEN, and its URL replaces the EU backend address before any
        // activity starts.
        backend = IdentityServer(setOf(TOKEN))
        System.setProperty("ixrerex.backend.eu", backend.baseUrl())
    }

    @After
    fun tearDown() {
        // the liveness SDK runs one session at a time, for the whole process
        JalleLor.sessionState.value?.session?.let {
            it.cancel()
            // Waits until the cancelled session is no longer active, so the next test can open its
            // own session.
            dart.idleUntil { !it.isActive }
        }
        liveness.close()
        backend.close()
    }

    private fun retry(): Map<*, *> {
        // Waits for a RETRY step, then returns the data of the latest one; after a retry, older
        // RETRY events are still in the list.
        dart.idleUntil { "RETRY" in dart.steps() }
        return dart.lastStep("RETRY")["data"] as Map<*, *>
    }

    /** A face that moves between frames: the vendor's camera films these in turn. */
    private fun movingFace() = listOf(0, 10).map { dx ->
        Bitmap.createBitmap(IntArray(160 * 120) { i ->
            val x = i % 160 - 80 - dx
            // Pixel index i gives column i % 160 and row i / 160 in a 160 by 120 frame. The
            // offsets put the ellipse centre at (80+dx, 60), so the two frames differ by a 10
            // pixel shift.
            val y = i / 160 - 60
            // The test x²/900 + y²/1600 ≤ 1 marks an ellipse 30 pixels wide and 40 pixels high on
            // each side of its centre. For example, pixel (80, 100) in the first frame has y 40
            // and sits on its bottom edge, so it is skin-toned.
            if (x * x / 900.0 + y * y / 1600.0 <= 1) Color.rgb(224, 172, 135) else Color.rgb(60, 70, 90)
        }, 160, 120, Bitmap.Config.ARGB_8888)
    }

    @Test
    fun faceScanWritesTheSessionFrameAndFinishes() {
        // Clearing first keeps frames from an earlier test out of the scene.
        CameraProvider.scene.apply { clear(); addAll(movingFace()) }
        start()
        assertTrue((dart.call("helpAnimation") as List<*>).containsAll(listOf("iv_face", "iv_face_oval_mask", "iv_progress_bar")))
        // the user goes through the vendor's capture screen when the SDK asks Android for it
        val app = RuntimeEnvironment.getApplication()
        dart.idleUntil {
            // Each pass builds any activity the SDK asked Android to start, using that activity's
            // own intent, so the capture screen runs. The loop ends on CAN_FINISH, or on RETRY so
            // a failure shows up in the assertion below and not as a timeout.
            shadowOf(app).nextStartedActivity?.let {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup()
            }
            "CAN_FINISH" in dart.steps() || "RETRY" in dart.steps()
        }
        assertEquals(listOf("PREPARE", "STARTED", "PROCESSING", "CAN_FINISH"), dart.steps())
        // The liveness server must have received a success result before the part can finish.
        assertTrue(liveness.received.any { it.startsWith("result success") })

        val result = dart.lastStep("CAN_FINISH")["data"] as Map<*, *>
        val image = (result["images"] as List<*>).single() as Map<*, *>
        val stored = File(image["path"] as String).readBytes()
        // written encrypted: the IV and the cipher text, no image header
        assertTrue(stored.size > 12 + 16)
        // ISO_8859_1 maps each byte to one character, so the header markers can be searched as
        // text whatever the bytes are.
        val head = String(stored.copyOf(24), Charsets.ISO_8859_1)
        assertFalse(head, head.contains("PNG") || head.contains("RIFF"))
        val seconds = (result["stats"] as Map<*, *>)["extractionStates"] as Map<*, *>
        // The extraction-state statistics must name exactly these two states, with no others.
        assertEquals(setOf("NO_FACE", "HOLD_STILL"), seconds.keys)

        val finished = dart.call("finish") as Map<*, *>
        assertEquals("FINISHED", finished["session"])
        assertEquals("SUCCESS", (finished["result"] as Map<*, *>)["result"])
    }

    @Test
    fun serverErrorAsksForARetryThatStartsOver() {
        start(mode = "error")
        // In error mode the server's failure surfaces as a retry with code 602, right after
        // STARTED.
        assertEquals(602, retry()["code"])
        assertEquals(listOf("PREPARE", "STARTED", "RETRY"), dart.steps())
        // The backend must have been asked for the liveness token before the stream started.
        assertTrue("liveness token fetched", "POST /" in backend.requests)
        assertTrue(liveness.received.any { it.startsWith("client_start") })

        dart.call("retry", mapOf("code" to 602, "message" to "again"))
        // The steps list is not cleared, so the retry's events follow the first run's, and the
        // wait ends at the second RETRY.
        dart.idleUntil { dart.steps().count { it == "RETRY" } == 2 }
        assertEquals(listOf("PREPARE", "STARTED", "RETRY", "PREPARE", "STARTED", "RETRY"), dart.steps())
    }

    @Test
    fun cancelledSessionAsksForTheCancelRetry() {
        start()
        // the vendor's session of the token the backend gave, once the server has its start
        dart.idleUntil { liveness.received.any { it.startsWith("client_start") } }
        val session = JalleLor.sessionState.value!!.session
        // The session the vendor opened uses the token the backend gave, and that token appears at
        // the end of a message the server received.
        assertTrue(liveness.received.any { it.endsWith("/" + session.token) })
        session.cancel()
        val reason = retry()
        // A session cancelled on the device maps to retry code 2 with the cancelled message.
        assertEquals(2, reason["code"])
        assertEquals("The verification was cancelled.", reason["message"])
    }

    private companion object {
        const val TOKEN = "token-face"
    }
}
