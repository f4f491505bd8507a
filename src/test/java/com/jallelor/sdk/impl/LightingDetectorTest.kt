/*
 * Drives LightingDetectorImpl for a genuine-presence claim on a Camera1 device. The claim's
 * quality expressions and the commands on a shared flow decide each frame's FaceCondition. The
 * detector requests exposure changes on cameraActions, whose last replayed event the test checks.
 * Steps depend on order: frames get a condition only after Running(true), and a Settings command
 * changes the frames that follow it.
 */
package com.jallelor.sdk.impl

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import com.jallelor.sdk.cameray.CameraConfig
import com.jallelor.sdk.claim.Claim
import com.jallelor.sdk.config.QualitySettings
import com.jallelor.sdk.core.Command
import com.jallelor.sdk.core.LightingEvent
import com.jallelor.sdk.face.model.FaceFeature
import com.jallelor.sdk.public_.SessionInfo
import com.jallelor.sdk.state.FaceCondition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LightingDetectorTest {
    /**
     * The expression strings the claim carries under these keys; the detector reads them through
     * the claim flow.
     */
    private val quality = JSONObject().put("tc", "s > 0.5").put("tf", "s < 0.2").put("tb", "i > 300")
        .put("sd", "h(0.5)").put("ev", "e").put("su", "p > 5").put("sl", "p > 2").put("cl", "i * 2")
    private val claim = Claim(JSONObject().put("sessionId", "s1").put("assuranceType", "GENUINE_PRESENCE_ASSURANCE").put("quality", quality))
    private val frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }

    private fun face(size: Double) = FaceFeature(RectF(50f, 50f, 150f, 150f), size)

    @Test
    fun claimExpressionsAndCameraSettingsDecideTheFaceCondition() = runBlocking {
        // replay 10 keeps the detector's requests so the test can read the latest one.
        val cameraActions = MutableSharedFlow<LightingEvent>(replay = 10)
        val commands = MutableSharedFlow<Command>()
        // The detector runs on Dispatchers.Unconfined, and its collectors are expected to have
        // acted on each emit before the next frame is processed.
        val detector = LightingDetectorImpl(RuntimeEnvironment.getApplication(), MutableStateFlow(claim), cameraActions,
            MutableStateFlow(CameraConfig.CAMERA1), commands, SessionInfo.Builder("s1", "c1", "device").build(), Dispatchers.Unconfined)

        // Camera1 analyses nothing until the exposure is locked; a face asks for the lock.
        assertNull(detector.processFrame(frame, face(0.3)))
        assertEquals(LightingEvent.TakePhotoAndLockExposure, cameraActions.replayCache.last())

        commands.emit(Command.Running(true))
        assertEquals(FaceCondition.READY, detector.processFrame(frame, face(0.3))?.state)
        // Color.GRAY has 0x88 (136) in every channel, so the quality read back is 136 / 255 ≈
        // 0.533.
        assertEquals(0x88 / 255.0, detector.getQuality()!!, 1e-9)
        // A frame without a face is processed first, and the face that follows, at size 0.1, is
        // reported too far.
        assertEquals(FaceCondition.TOO_FAR, detector.processFrame(frame, null).let { detector.processFrame(frame, face(0.1))?.state })
        // An ISO of 400 from the camera makes the frame too bright.
        commands.emit(Command.Settings(QualitySettings(iso = 400.0)))
        assertEquals(FaceCondition.TOO_BRIGHT, detector.processFrame(frame, face(0.3))?.state)
        // Losing the face while locked unlocks the exposure.
        assertEquals(FaceCondition.NO_FACE, detector.processFrame(frame, null)?.state)
        assertEquals(LightingEvent.SetExposureLocked(false), cameraActions.replayCache.last())
        // Stops the detector at the end of the run.
        detector.stop()
    }
}
