/*
 * Runs both scanners and the encoder on solid-colour frames with a fake face detector, and checks
 * what they publish. GpaScanner checks lighting with a real LightingDetectorImpl before a finished
 * countdown may start its flash sequence. LAScannerImpl guides the face by size, then publishes
 * progress, a crop, a selfie and encoder frames. EncoderImpl turns frames into outputs that keep
 * their order. Every flow replays up to 64 values and drops the oldest, so results are read from
 * replayCache after the fact.
 */
package com.jallelor.sdk.scanner

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.util.Size
import com.jallelor.sdk.R
import com.jallelor.sdk.camera.CameraFrame
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.cameray.CameraConfig
import com.jallelor.sdk.cameray.CameraOptions
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.claim.Claim
import com.jallelor.sdk.codec.EncoderConfig
import com.jallelor.sdk.core.FlashColor
import com.jallelor.sdk.core.GpaViewAction
import com.jallelor.sdk.core.GpaViewEvent
import com.jallelor.sdk.detector.FaceDetectorContract
import com.jallelor.sdk.encoder.EncodedFrameEvent
import com.jallelor.sdk.encoder.EncoderEvent
import com.jallelor.sdk.encoder.EncoderState
import com.jallelor.sdk.encoder.stats.Summary
import com.jallelor.sdk.face.FaceEvent
import com.jallelor.sdk.face.model.FaceFeature
import com.jallelor.sdk.hardware.SensorSampler
import com.jallelor.sdk.impl.LightingDetectorImpl
import com.jallelor.sdk.pipeline.CropRequest
import com.jallelor.sdk.pipeline.ScanProgress
import com.jallelor.sdk.events.ScannerEvent
import com.jallelor.sdk.public_.SessionInfo
import com.jallelor.sdk.streamer.StreamerAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.zip.Inflater

@RunWith(RobolectricTestRunner::class)
class ScannersTest {
    private val context = RuntimeEnvironment.getApplication()
    private fun <T> events() = MutableSharedFlow<T>(replay = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * The front camera shared by all three tests.
     */
    private val camera = CameraInfo(0, CameraOptions.FRONT, 4.0)

    /** A face filling the given share of the frame's width, centred; none in a black frame. */
    private val detector = object : FaceDetectorContract {
        // Tests change this between frames to move the face nearer or farther.
        var size = 0.4
        override suspend fun detectFace(bitmap: Bitmap): FaceFeature? {
            // A black centre pixel stands for a frame with no face.
            if (bitmap.getPixel(bitmap.width / 2, bitmap.height / 2) == Color.BLACK) return null
            // The box is a square of side width × size around the centre. For example, 200 × 0.4 /
            // 2 = 40 gives 60..140 on both axes.
            val half = (bitmap.width * size / 2).toFloat()
            return FaceFeature(RectF(bitmap.width / 2 - half, bitmap.height / 2 - half, bitmap.width / 2 + half, bitmap.height / 2 + half), size)
        }
        override fun setOmega(omega: Double) {}
        override fun stop() {}
    }

    private fun frame(color: Int, index: Long) =
        CameraFrame(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }, index, 0)

    private fun waitFor(condition: () -> Boolean) {
        // Up to 200 checks 20 ms apart, about 4 seconds.
        repeat(200) { if (condition()) return; Thread.sleep(20) }
        assertTrue("condition not reached", condition())
    }

    @Test
    fun gpaChecksTheLightingThenRunsTheFlashSequence() = runBlocking {
        val quality = JSONObject().put("tc", "s > 0.7").put("tf", "s < 0.2").put("tb", "h(0.5) > 0.9")
            .put("sd", "h(0.5)").put("ev", "e").put("su", "p > 5").put("sl", "p > 2").put("cl", "i")
        // flashSequence "rgb" has three letters, while the claim's frameCount is 1.
        val claim = Claim(JSONObject().put("sessionId", "s1").put("assuranceType", "GENUINE_PRESENCE_ASSURANCE")
            .put("frameCount", 1).put("flashSequence", "rgb").put("quality", quality))
        // A real lighting detector on the same claim and on Camera2, so lighting, not the fake
        // detector alone, decides the face state.
        val lighting = LightingDetectorImpl(context, MutableStateFlow(claim), events(), MutableStateFlow(CameraConfig.CAMERA2),
            events(), SessionInfo.Builder("s1", "c1", "device").build(), Dispatchers.Unconfined)
        val streamer = events<StreamerAction>()
        val viewState = MutableStateFlow<FaceEvent?>(FaceEvent.NO_FACE)
        val viewEvents = events<GpaViewEvent>()
        val viewActions = events<GpaViewAction>()
        val flashes = events<FlashColor>()
        val encoder = events<EncoderEvent>()
        val frameCount = MutableStateFlow<Int?>(0)
        // The arguments are positional. The flows kept in local variables are the ones the test
        // drives or reads.
        val scanner = GpaScanner(context, ClientOptions(), camera, claim, lighting, detector, streamer, viewState, viewEvents,
            viewActions, flashes, MutableStateFlow(Summary(30.0, 30.0, 30.0, 1)), MutableStateFlow(Summary(60.0, 60.0, 60.0, 1)),
            events(), frameCount, MutableStateFlow(Orientation.PORTRAIT), events(), encoder, events(), MutableStateFlow(null),
            events(), events(), Dispatchers.Unconfined)
        // Construction sets frameCount to 3, one per colour in "rgb", not the claim's 1.
        assertEquals(3, frameCount.value)

        // A white face is too bright: the countdown does not start the flashes.
        scanner.process(frame(Color.WHITE, 0))
        // The state can change after process returns, so it is polled.
        waitFor { viewState.value == FaceEvent.TOO_BRIGHT }
        viewEvents.emit(GpaViewEvent.COUNTDOWN_COMPLETE)
        // The black frame has no face, so the state falls back to NO_FACE.
        scanner.process(frame(Color.BLACK, 1))
        waitFor { viewState.value == FaceEvent.NO_FACE }
        // The countdown that finished while the face was too bright started no flashing.
        assertTrue(viewActions.replayCache.none { it == GpaViewAction.StartFlashing })

        // A grey frame is READY, and the countdown that follows starts the flashes.
        scanner.process(frame(Color.GRAY, 2))
        waitFor { viewState.value == FaceEvent.READY }
        viewEvents.emit(GpaViewEvent.COUNTDOWN_COMPLETE)
        waitFor { flashes.replayCache.size == 3 }
        // The flashes come as red, green and blue in the order of "rgb", resolved from the SDK's
        // own colour resources.
        assertEquals(listOf(R.color.jallelor__flash_red, R.color.jallelor__flash_green, R.color.jallelor__flash_blue).map { context.getColor(it) },
            flashes.replayCache.map { it.color })
        assertTrue(viewActions.replayCache.contains(GpaViewAction.StartFlashing))
        // Frames during the flashes go to the encoder, one per frame the flashes asked for.
        for (index in 3L..200L) {
            // Feeds grey frames 20 ms apart, up to index 200, until three frames reach the
            // encoder.
            if (encoder.replayCache.size >= 3) break
            scanner.process(frame(Color.GRAY, index))
            Thread.sleep(20)
        }
        // Exactly three frames are encoded, one per flash.
        assertEquals(3, encoder.replayCache.size)
        val lux = streamer.replayCache.filterIsInstance<StreamerAction.LuxData>().map { it.luxData.eventName }
        // Lux events reach the streamer in the order the states occurred, ending with the start of
        // flashing.
        assertEquals(listOf("too_bright", "no_face", "ready", "flashing_start"), lux)
        scanner.stop()
    }

    @Test
    fun laGuidesTheFaceAlongThePathToTheCrop() = runBlocking {
        // A liveness claim asking for 2 frames with no interval between them and the selfie
        // enabled.
        val claim = Claim(JSONObject().put("sessionId", "s2").put("assuranceType", "LIVENESS").put("frameCount", 2)
            .put("selfieEnabled", true).put("sessionConfig", JSONObject().put("frameIntervalSeconds", 0).put("sampleRate", 50)))
        // A fake sampler that only records whether it is running.
        val sampler = object : SensorSampler {
            var started = false
            override fun start(sampleWindow: Long, historyLength: Int) { started = true }
            override fun stop() { started = false }
            override suspend fun getUniqueSamples(since: Long) = emptyList<SensorSample>()
        }
        val crop = MutableStateFlow<CropRequest?>(null)
        val viewState = MutableStateFlow<FaceEvent?>(FaceEvent.NO_FACE_PATH)
        val viewActions = events<ScannerEvent>()
        val progress = events<ScanProgress>()
        val encoder = events<EncoderEvent>()
        val selfie = MutableStateFlow<Bitmap?>(null)
        val frameCount = MutableStateFlow<Int?>(null)
        val scanner = LAScannerImpl(context, camera, claim, detector, crop, events(), MutableStateFlow(Size(200, 200)), viewState,
            viewActions, progress, MutableStateFlow(Size(1080, 1920)), MutableStateFlow(Orientation.PORTRAIT),
            MutableStateFlow(Orientation.PORTRAIT), events(), encoder, events(), frameCount, selfie, events(), sampler,
            Dispatchers.Unconfined)
        // The sampler is started as soon as the scanner is built.
        assertTrue(sampler.started)
        // frameCount comes straight from the claim: 2.
        assertEquals(2, frameCount.value)

        detector.size = 0.1
        scanner.process(frame(Color.GRAY, 0))
        // Size 0.1 is too far, 0.9 too close and 0.5 on the path; a second frame at 0.5 ends the
        // path.
        assertEquals(FaceEvent.TOO_FAR_FACE_PATH, viewState.value)
        detector.size = 0.9
        scanner.process(frame(Color.GRAY, 1))
        assertEquals(FaceEvent.TOO_CLOSE_FACE_PATH, viewState.value)
        detector.size = 0.5
        scanner.process(frame(Color.GRAY, 2))
        assertEquals(FaceEvent.FACE_PATH, viewState.value)
        scanner.process(frame(Color.GRAY, 3))
        assertEquals(FaceEvent.END_FACE_PATH, viewState.value)

        // Progress moves one step per guided frame out of 2: 1 / 2 = 0.5, then 2 / 2 = 1.0.
        assertEquals(listOf(0.5, 1.0), progress.replayCache.map { it.current })
        assertTrue(viewActions.replayCache.contains(ScannerEvent.Finished))
        // The crop is the face box divided by the 200-pixel frame. Size 0.5 gives half = 50, a box
        // from 50 to 150, so 0.25 to 0.75.
        assertEquals(RectF(0.25f, 0.25f, 0.75f, 0.75f), crop.value!!.cropRectFNormalised)
        // The selfie arrives after process has returned, so it is polled.
        waitFor { selfie.value != null }
        // The two guided frames, each also passed on as processed.
        assertEquals(listOf(false, true, false, true), encoder.replayCache.map { (it as EncoderEvent.Frame).isProcessed })
        scanner.stop()
        // stop must also stop the sampler.
        assertTrue(!sampler.started)
    }

    @Test
    fun encoderGivesEachFrameItsOwnOutputAndTheHeaderToTheFirst() {
        val states = events<EncoderState>()
        val encoded = events<EncodedFrameEvent?>()
        val actions = events<EncoderEvent>()
        // The encoder's 200 x 200 size appears in the header checked below.
        val encoder = EncoderImpl(context, MutableStateFlow(camera), MutableStateFlow(Size(200, 200)), MutableStateFlow(EncoderConfig(null)),
            MutableStateFlow(""), actions, states, encoded, MutableStateFlow(Summary(0.0, 0.0, 0.0, 0)))
        // Frames are sent only after the encoder reports STARTED.
        waitFor { states.replayCache.contains(EncoderState.StartState.STARTED) }
        // Sixty 8 x 8 frames whose red value is 4 × index, from 0 to 236, so every frame's pixels
        // differ.
        val frames = (0L until 60L).map { CameraFrame(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(it.toInt() * 4, 0, 0)) }, it, 0) }
        // Each frame is marked as not processed and carries the total of 60.
        frames.forEach { actions.tryEmit(EncoderEvent.Frame(it, false, frames.size)) }
        // Waits for one output per input frame.
        waitFor { encoded.replayCache.size == frames.size }
        val header = "h264;200x200;".toByteArray()
        // Outputs keep the encoder's order: frame 0 gets the header, and each frame its own pixels.
        assertArrayEquals(header, encoded.replayCache[0]!!.value.data.copyOf(header.size))
        encoded.replayCache.forEachIndexed { i, event ->
            val data = event!!.value.data
            // Frame 0's output begins with the header, so its compressed data starts after those
            // bytes.
            val skip = if (i == 0) header.size else 0
            val pixels = ByteArray(4)
            // Inflates only enough of the compressed data to fill the first 4 bytes.
            Inflater().apply { setInput(data, skip, data.size - skip); inflate(pixels) }
            // Those 4 bytes must match the start of frames[i].encode("h264"), which shows that
            // output i came from frame i.
            assertArrayEquals(frames[i].encode("h264").copyOf(4), pixels)
        }
        encoder.stop()
    }
}
