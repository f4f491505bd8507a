/*
 * Tests the layer under a session that moves packets to and from the server. PacketParser writes
 * frames and reads server packets, and PacketDispatcher tracks upload progress and times out
 * unanswered requests. SocketSession must send telemetry ahead of a frame, and StreamerImpl must
 * pick up an action emitted before it existed. The dispatcher tests send through an in-memory
 * Transport that keeps every byte array in sent. The socket and streamer tests talk to a
 * LivenessStreamingServer and poll for up to 5 seconds.
 */
package com.jallelor.sdk.counter

import com.google.protobuf.Struct
import com.jallelor.sdk.cameray.CameraOptions
import com.jallelor.sdk.claim.Claim
import com.jallelor.sdk.codec.PacketParser
import com.jallelor.sdk.codec.PacketSerializer
import com.jallelor.sdk.core.FrameType
import com.jallelor.sdk.core.exception.JalleLorException
import com.jallelor.sdk.encoder.stats.Summary
import com.jallelor.sdk.encoding.ExtraOptions
import com.jallelor.sdk.json.SocketSession
import com.jallelor.sdk.json.StructConverter
import com.jallelor.sdk.protocol.DecodedResult
import com.jallelor.sdk.protocol.EncodeRequest
import com.jallelor.sdk.result.StreamingResult
import com.jallelor.sdk.scanner.ClientOptions
import com.jallelor.sdk.scanner.StreamerImpl
import com.jallelor.sdk.streamer.StreamerAction
import com.jallelor.sdk.streamer.StreamerEvent
import com.jallelor.sdk.session.MessageDispatcher
import com.jallelor.sdk.telemetry.FpsTelemetry
import com.jallelor.sdk.transport.Transport
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import servers.LivenessStreamingServer

@RunWith(RobolectricTestRunner::class)
class StreamingProtocolTest {
    private val context = RuntimeEnvironment.getApplication()
    private val sent = mutableListOf<ByteArray>()
    private val transport = object : Transport {
        override fun send(data: ByteArray) {
            sent.add(data)
        }
    }

    /**
     * Builds a PacketDispatcher with the given reply timeout and timeout callback. The number 5
     * goes to both the dispatcher and PacketSerializer, and messages go to a MessageDispatcher
     * over an empty map.
     */
    private fun dispatcher(timeoutSeconds: Long, onTimeout: (String?) -> Unit) = PacketDispatcher(
        ClientOptions.NetworkOptions(timeoutSeconds), 5, onTimeout, PacketParser(),
        PacketSerializer(5, context), MessageDispatcher(HashMap())
    )

    /**
     * Converts JSON to a protobuf Struct and then to bytes, the form PacketParser.decode reads.
     * This lets tests write server packets as JSON.
     */
    private fun serverPacket(json: JSONObject) = StructConverter.jsonToStruct(json.toString()).toByteArray()

    @Test
    fun codecWritesFramesAndReadsServerPackets() {
        val frame = EncodeRequest.VideoFrame(
            "tok", 5, CameraOptions.FRONT, 270, ExtraOptions(JSONObject().put("fullFrameEvery", 4)), 3, false,
            null, FrameType.SUPPLEMENTARY, null, 7L, null, byteArrayOf(1, 2, 3)
        )
        // Encodes the frame as request 42, then parses the bytes back into a Struct and into JSON
        // to check the field names and values written.
        val wire = StructConverter.structToJson(Struct.parseFrom(PacketParser().encode(frame, 42)))
        assertEquals("video_frame", wire.getString("type"))
        assertEquals(42, wire.getInt("id"))
        assertEquals(270, wire.getInt("rotation"))
        assertEquals("SUPPLEMENTARY", wire.getString("frameType"))
        assertEquals(4, wire.getJSONObject("extraOptions").getInt("fullFrameEvery"))
        // The frame's raw bytes travel as base64 text in the data field.
        assertArrayEquals(byteArrayOf(1, 2, 3), java.util.Base64.getDecoder().decode(wire.getString("data")))

        // A failure result with request id 9 and a payload list that mixes a number and a string.
        val result = PacketParser().decode(serverPacket(JSONObject().put("type", "result").put("status", "failure")
            .put("requestId", 9).put("payload", JSONObject().put("feedbackCode", "not_live")
            .put("scores", JSONArray(listOf(0.5, "high")))))) as DecodedResult.Result
        assertEquals(9, result.requestId)
        assertEquals("not_live", JSONObject(result.payload).getString("feedbackCode"))
        // each element of a list keeps its own kind
        assertEquals("high", JSONObject(result.payload).getJSONArray("scores").getString(1))
        // An unknown packet type decodes to Unhandled instead of throwing.
        assertTrue(PacketParser().decode(serverPacket(JSONObject().put("type", "bogus"))) is DecodedResult.Unhandled)
    }

    @Test
    fun uploadShareReachesHalfWhenEveryFrameIsAcked() {
        val packets = dispatcher(10) {}
        // With 4 frames expected and all 4 acked, progressRatio is 0.5, so acks alone fill half of
        // it.
        packets.setTotalFrames(4)
        repeat(4) { packets.countAckedFrame() }
        assertEquals(0.5, packets.progressRatio, 1e-9)
    }

    @Test
    fun timeoutFiresOnlyWhileAReplyIsPending() {
        val fired = CountDownLatch(1)
        var key: String? = null
        // Uses a 1-second timeout. The callback records the key it receives and releases the
        // latch.
        val packets = dispatcher(1) { key = it; fired.countDown() }
        // The first packet sent becomes request 1, which is the id the reply below answers.
        packets.sendPacket(EncodeRequest.Text("a"), transport, {}) {}
        // the reply to request 1 clears the pending callback and with it the timer
        packets.receiveRaw(serverPacket(JSONObject().put("type", "response").put("id", 1).put("data", JSONObject()))) {}
        // Waiting 1.5 s, longer than the 1-second timeout, shows that the answered request left no
        // timer running.
        assertFalse(fired.await(1500, TimeUnit.MILLISECONDS))
        // Nothing answers the ack, so its timer must fire within 3 s and pass the key "Ack/v5" to
        // the callback.
        packets.sendPacket(EncodeRequest.Ack(1L, 2), transport, {}) {}
        assertTrue(fired.await(3, TimeUnit.SECONDS))
        assertEquals("Ack/v5", key)
    }

    @Test
    fun fullFrameGoesWithTelemetryAheadOfIt() {
        val server = LivenessStreamingServer()
        val connected = CountDownLatch(1)
        // Only onConnected matters here; it releases the latch the test waits on, and the other
        // callbacks do nothing.
        val socket = SocketSession(context, server.start(), "tok", ClientOptions.NetworkOptions(5), object : SocketSession.Listener {
            override fun onConnected() = connected.countDown()
            override fun onError(error: JalleLorException) {}
            override fun onResult(claim: Claim) {}
            override fun onAck(result: StreamingResult) {}
            override fun onProgress(progress: Double) {}
            override fun onFinish() {}
            override fun onReset() {}
            override fun onConnecting() {}
        })
        socket.connect()
        assertTrue(connected.await(5, TimeUnit.SECONDS))
        // The frame size is set before the first frame is sent.
        socket.setFrameSize(CameraOptions.FRONT, 270)
        // All four FpsTelemetry inputs share one Summary.
        val fps = MutableStateFlow(Summary(30.0, 28.0, 31.0, 10))
        socket.sendVideoFrame(byteArrayOf(1, 2, 3), 0, emptyList(), null, "", ExtraOptions(JSONObject()),
            FrameType.AUTHENTICATION, true, FpsTelemetry(fps, fps, fps, fps).buildTelemetry())
        val end = System.currentTimeMillis() + 5000
        // Polls every 20 ms, for up to 5 s, until a video_frame line reaches the server.
        while (server.received.none { it.startsWith("video_frame") } && System.currentTimeMillis() < end) Thread.sleep(20)
        val telemetry = server.received.indexOfFirst { it.startsWith("telemetry") }
        // Telemetry must be present and must come before the frame in the order the server
        // received them.
        assertTrue(telemetry >= 0 && telemetry < server.received.indexOfFirst { it.startsWith("video_frame") })
        // The telemetry line must contain each of these four keys.
        listOf("ffs", "cfs", "tte", "rfs").forEach { assertTrue(server.received[telemetry].contains(it)) }
        // This server is not kept in any list, so the test closes it here.
        server.close()
    }

    @Test
    fun streamerTakesAnActionAlreadyWaitingWhenItStarts() {
        val server = LivenessStreamingServer()
        // replay = 1 keeps the Connect emitted now for the streamer, which only subscribes when it
        // is constructed below.
        val actions = MutableSharedFlow<StreamerAction>(replay = 1).apply { tryEmit(StreamerAction.Connect) }
        // replay 16 lets the test read everything the streamer emitted from replayCache.
        val events = MutableSharedFlow<StreamerEvent>(replay = 16)
        val fps = MutableStateFlow(Summary(30.0, 28.0, 31.0, 10))
        // Unconfined: the action is collected while the streamer is still being built
        val streamer = StreamerImpl(context, server.start(), "tok", ClientOptions.NetworkOptions(5), actions, events,
            MutableStateFlow(null), FpsTelemetry(fps, fps, fps, fps), Dispatchers.Unconfined)
        val end = System.currentTimeMillis() + 5000
        while (events.replayCache.none { it is StreamerEvent.Connected } && System.currentTimeMillis() < end) Thread.sleep(20)
        // An Error anywhere in the cache fails the test, even if Connected also arrived.
        assertTrue(events.replayCache.none { it is StreamerEvent.Error })
        assertTrue(events.replayCache.any { it is StreamerEvent.Connected })
        // The streamer is stopped before its server is closed.
        streamer.stop()
        server.close()
    }
}
