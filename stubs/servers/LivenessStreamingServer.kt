// Stand-in for the liveness streaming server (the SDK's WebSocket back end): a small local
// WebSocket server on 127.0.0.1, built on okhttp's MockWebServer. It reads the client's packets with
// the SDK's own Struct conversion, answers client start with a claim, acks and counts the frames with
// progress, and decides the result from the frames it received.
package servers

import com.google.protobuf.Struct
import com.jallelor.sdk.json.StructConverter
import java.io.Closeable
import java.net.InetAddress
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * [assuranceType] is the check the issued tokens are for ("LIVENESS" or "GENUINE_PRESENCE_ASSURANCE"),
 * [frameCount] the frames the claim asks for (GPA: per flash; the flash colours are drawn at random). The
 * session's last frame comes in full; then the server answers its result. [mode] "error" answers client start with an error
 * packet and "silent" never answers, as a failing server would.
 */
class LivenessStreamingServer(
    private val assuranceType: String = "LIVENESS",
    private val frameCount: Int = 4,
    private val mode: String = "normal"
) : Closeable {
    /** One line per packet received, in order. */
    val received = CopyOnWriteArrayList<String>()
    var onReceived: (String) -> Unit = {}

    private val server = MockWebServer()
    private var resultId = 1000

    /** What one session (one socket, from its client start) sent: its result is decided on these alone. */
    private inner class Session {
        val frameHashes = mutableListOf<Pair<String, String>>()
        var frames = 0
        var faceFrames = 0
        val luxEvents = mutableSetOf<String>()
        var expected = frameCount
    }
    private val sessions = ConcurrentHashMap<WebSocket, Session>()
    private fun session(socket: WebSocket) = sessions.getOrPut(socket) { Session() }

    /** Starts listening; returns the streaming URL the SDK takes. */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                record("connect ${request.url.encodedPath}")
                return MockResponse.Builder().webSocketUpgrade(listener).build()
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "ws://127.0.0.1:${server.port}/stream"
    }

    private fun record(line: String) {
        received.add(line)
        onReceived(line)
    }

    private val listener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val packet = StructConverter.structToJson(Struct.parseFrom(bytes.toByteArray()))
            val id = packet.optInt("id")
            when (val type = packet.optString("type")) {
                "client_start" -> clientStart(webSocket, id, packet)
                "video_frame" -> videoFrame(webSocket, id, packet)
                "text" -> record("text ${packet.getString("text")}")
                "ack" -> record("ack sequence=${packet.getInt("sequence")}")
                "telemetry" -> record("telemetry ${packet.getJSONObject("telemetry").names()}")
                "lux" -> {
                    session(webSocket).luxEvents.add(packet.getJSONObject("lux").getString("event"))
                    record("lux ${packet.getJSONObject("lux")}")
                }
                else -> record("unknown $type")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            record("close $code $reason")
            sessions.remove(webSocket)
            webSocket.close(1000, null)
        }
    }

    private fun clientStart(socket: WebSocket, id: Int, packet: JSONObject) {
        val types = packet.getJSONArray("assuranceTypes")
        val signed = verifySignature(packet)
        val session = Session().also { sessions[socket] = it }
        record("client_start types=$types signature=${signed ?: "none"}")
        when {
            mode == "silent" -> return
            mode == "error" -> send(socket, JSONObject().put("type", "error").put("message", "Token rejected"))
            (0 until types.length()).none { types.getString(it) == assuranceType } ->
                send(socket, JSONObject().put("type", "error").put("message", "$assuranceType not supported by the device"))
            signed == false -> send(socket, JSONObject().put("type", "error").put("message", "Bad token signature"))
            else -> {
                val claim = JSONObject()
                    .put("sessionId", UUID.randomUUID().toString())
                    .put("assuranceType", assuranceType)
                    .put("assurance", if (assuranceType == "LIVENESS") "Liveness" else "Genuine presence")
                    .put("frameCount", frameCount).put("selfieEnabled", true)
                    .put("mediaConfig", JSONObject().put("format", "h264")
                        .put("extraOptions", JSONObject().put("fullFrameEvery", frameCount)))
                if (assuranceType == "LIVENESS") {
                    claim.put("sessionConfig", JSONObject().put("frameIntervalSeconds", 0.1).put("sampleRate", 50))
                } else {
                    val flashes = "rgbymc".toList().shuffled().take(3).joinToString("")
                    session.expected = frameCount * flashes.length
                    claim.put("flashSequence", flashes).put("quality", JSONObject().put("tc", "s > 0.7").put("tf", "s < 0.2")
                        .put("tb", "h(0.5) > 0.9").put("sd", "h(0.5)").put("ev", "e").put("su", "p > 5").put("sl", "p > 2").put("cl", "i"))
                }
                send(socket, response(id, claim))
            }
        }
    }

    private fun videoFrame(socket: WebSocket, id: Int, packet: JSONObject) = with(session(socket)) {
        val data = Base64.getDecoder().decode(packet.getString("data"))
        val authentication = packet.getString("frameType") == "AUTHENTICATION"
        if (authentication) frames++
        // Full frames are encrypted, so only the others show what was filmed (the stream header aside).
        if (!packet.getBoolean("sendFull")) frameHashes.add(packet.getString("frameType") to withoutHeader(data).toByteString().sha256().hex())
        if (packet.opt("faceRect") is JSONArray) faceFrames++
        record("video_frame #${packet.getInt("frameNumber")} bytes=${data.size} full=${packet.getBoolean("sendFull")} " +
            "type=${packet.getString("frameType")} face=${packet.opt("faceRect")} sensors=${packet.getJSONArray("sensorSamples").length()}")
        send(socket, response(id, JSONObject()))
        send(socket, JSONObject().put("type", "progress").put("percent", minOf(99, frames * 100 / expected)))
        // The client sends its last frame in full: the session's frames are all in.
        if (packet.getBoolean("sendFull")) send(socket, result())
    }

    /** The stream header the encoder puts ahead of its first frame ("format;WxH;"). */
    private fun withoutHeader(data: ByteArray): ByteArray {
        val header = Regex("^[a-z0-9]{1,16};\\d+x\\d+;").find(String(data.copyOf(minOf(data.size, 32)), Charsets.ISO_8859_1))
        return if (header == null) data else data.copyOfRange(header.value.length, data.size)
    }

    /**
     * Liveness passes when the filmed frames change (a still photo does not); genuine presence when
     * the lighting check found the face ready and the flashes ran over the frames.
     */
    private fun Session.result(): JSONObject {
        // The most different pictures among the frames of one type (the scanner's own frames are crops).
        val distinct = frameHashes.groupBy({ it.first }, { it.second }).values.maxOfOrNull { it.toSet().size } ?: 0
        val code = if (assuranceType == "LIVENESS") {
            if (distinct < 2) "not_live" else ""
        } else when {
            "ready" !in luxEvents -> "no_face"
            "flashing_start" !in luxEvents || frames < 2 -> "not_live"
            else -> ""
        }
        val payload = JSONObject().put("feedbackCode", code).put("frames", frames)
            .put("distinctFrames", distinct).put("faceFrames", faceFrames)
        record("result ${if (code.isEmpty()) "success" else "failure $code"} $payload")
        return JSONObject().put("type", "result").put("payload", payload)
            .put("status", if (code.isEmpty()) "success" else "failure").put("requestId", resultId++)
    }

    /** Checks the token signature against the device key sent with it; null when the device has none. */
    private fun verifySignature(packet: JSONObject): Boolean? {
        val key = packet.opt("publicKey") as? String ?: return null
        val signature = packet.opt("assuranceInfo") as? String ?: return null
        val token = packet.getJSONObject("headers").getString("token")
        return Signature.getInstance("SHA256withECDSA").run {
            initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(key))))
            update(token.toByteArray())
            verify(Base64.getDecoder().decode(signature))
        }
    }

    private fun response(id: Int, data: JSONObject) =
        JSONObject().put("type", "response").put("id", id).put("data", data).put("ack", System.currentTimeMillis())

    private fun send(socket: WebSocket, json: JSONObject) {
        socket.send(StructConverter.jsonToStruct(json.toString()).toByteArray().toByteString())
    }

    override fun close() {
        server.close()
    }
}
