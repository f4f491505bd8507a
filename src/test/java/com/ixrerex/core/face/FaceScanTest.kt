package com.ixrerex.core.face

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import com.ixrerex.core.face.scanpart.FaceScanPart
import com.ixrerex.jumiomobilesdk.DartSide
import com.jallelor.sdk.JalleLor
import com.selnenix.bitopronew.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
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
    private lateinit var liveness: LivenessStreamingServer
    private lateinit var dart: DartSide

    private fun start(mode: String = "normal") {
        liveness = LivenessStreamingServer("LIVENESS", 4, mode)
        System.setProperty(FaceScanPart.STREAMING_URL, liveness.start())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = DartSide(activity.flutterEngine.dartExecutor)
        dart.call("init", mapOf("token" to TOKEN, "dataCenter" to "EU"))
        dart.call("startFace", mapOf("verificationType" to "JALLELOR_STANDARD"))
    }

    @Before
    fun setUp() {
        // a device with the camera and the motion sensors the liveness check asks for
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val sensors = app.getSystemService(SensorManager::class.java)
        listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY,
            Sensor.TYPE_ROTATION_VECTOR).forEach { shadowOf(sensors).addSensor(ShadowSensor.newInstance(it)) }
        backend = IdentityServer(setOf(TOKEN))
        System.setProperty("ixrerex.backend.eu", backend.baseUrl())
    }

    @After
    fun tearDown() {
        // the liveness SDK runs one session at a time, for the whole process
        JalleLor.sessionState.value?.session?.let {
            it.cancel()
            dart.idleUntil { !it.isActive }
        }
        liveness.close()
        backend.close()
    }

    private fun retry(): Map<*, *> {
        dart.idleUntil { "RETRY" in dart.steps() }
        return dart.lastStep("RETRY")["data"] as Map<*, *>
    }

    @Test
    fun serverErrorAsksForARetryThatStartsOver() {
        start(mode = "error")
        assertEquals(602, retry()["code"])
        assertEquals(listOf("PREPARE", "STARTED", "RETRY"), dart.steps())
        assertTrue("liveness token fetched", "POST /" in backend.requests)
        assertTrue(liveness.received.any { it.startsWith("client_start") })

        dart.call("retry", mapOf("code" to 602, "message" to "again"))
        dart.idleUntil { dart.steps().count { it == "RETRY" } == 2 }
        assertEquals(listOf("PREPARE", "STARTED", "RETRY", "PREPARE", "STARTED", "RETRY"), dart.steps())
    }

    @Test
    fun cancelledSessionAsksForTheCancelRetry() {
        start()
        // the vendor's session of the token the backend gave, once the server has its start
        dart.idleUntil { liveness.received.any { it.startsWith("client_start") } }
        val session = JalleLor.sessionState.value!!.session
        assertTrue(liveness.received.any { it.endsWith("/" + session.token) })
        session.cancel()
        val reason = retry()
        assertEquals(2, reason["code"])
        assertEquals("The verification was cancelled.", reason["message"])
    }

    private companion object {
        const val TOKEN = "token-face"
    }
}
