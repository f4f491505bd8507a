/*
 * Tracks request and response pairing and transfer progress over a Transport. sendPacket gives
 * each request an incrementing id, stores its callback and sends the frame encoded by the
 * FrameCodec. receiveRaw decodes incoming bytes and hands them to the MessageDispatcher, whose
 * Response handler registered in init calls completeCallback. While callbacks are pending, a
 * TimeoutProcessor is rescheduled on each registration and each completion, and fires
 * timeoutAction with the serialized form of the last packet sent with a callback. Frame and byte
 * counters feed the progress getters.
 */
package com.jallelor.sdk.counter

import com.jallelor.sdk.private_.FrameCodec
import com.jallelor.sdk.codec.PacketSerializer
import com.jallelor.sdk.core.exception.JalleLorException
import com.jallelor.sdk.session.CipherKeyAggregator
import com.jallelor.sdk.session.MessageDispatcher
import com.jallelor.sdk.session.TimeoutProcessor
import com.jallelor.sdk.json.CipherException
import com.jallelor.sdk.protocol.DecodedResult
import com.jallelor.sdk.protocol.EncodeRequest
import com.jallelor.sdk.scanner.ClientOptions
import com.jallelor.sdk.transport.Transport
import java.util.HashMap

internal class PacketDispatcher(
    options: ClientOptions.NetworkOptions,
    val retryLimit: Int,
    private val timeoutAction: (String?) -> Unit,
    private val packetParser: FrameCodec,
    private val packetSerializer: PacketSerializer,
    private val packetHandler: MessageDispatcher,
) {

    private val byteCounter = CipherKeyAggregator()
    private val frameTracker = CounterState()
    /**
     * Callbacks keyed by request id. An entry is removed when its Response arrives, and a Response
     * with an unknown id only updates the timer.
     */
    private val pendingCallbacks = HashMap<Int, (DecodedResult.Response) -> Unit>()
    /**
     * Scaled by 1000, so a timeoutSeconds of 30 gives 30000.
     */
    private val timeoutTimer = TimeoutProcessor(options.timeoutSeconds * 1000)
    private var lastPacketKey: String? = null

    private fun setLastPacketKey(key: String) {
        lastPacketKey = key
    }

    /**
     * Acked share of total frames, halved: 50 of 100 acked gives 0.25. With totalFrames at 0 the
     * division yields NaN or infinity.
     */
    val progressRatio: Double
        get() = frameTracker.ackedFrames.toDouble() / frameTracker.totalFrames * 0.5

    fun setTotalFrames(totalFrames: Int) {
        frameTracker.totalFrames = totalFrames
    }

    fun addBytesSent(bytes: Long) {
        byteCounter.counter += bytes
    }

    @Throws(JalleLorException::class, CipherException::class)
    fun encryptData(data: ByteArray, flag: Boolean, token: String): ByteArray {
        return byteCounter.encryptData(data, flag, token)
    }

    private fun registerCallback(id: Int, callback: (DecodedResult.Response) -> Unit) {
        pendingCallbacks[id] = callback
        scheduleTimeout()
    }

    init {
        // Every decoded Response, including those from receiveRaw, is routed to completeCallback.
        packetHandler.hashMap[DecodedResult.Response::class] = {
            completeCallback(it as DecodedResult.Response)
        }
    }

    fun sendPacket(
        packet: EncodeRequest,
        transport: Transport,
        callback: ((DecodedResult.Response) -> Unit)?,
        errorCallback: (Exception) -> Unit,
    ) {
        val requestId = frameTracker.requestIds.incrementAndGet()
        if (callback != null) {
            // Registration happens before the send, so the id is already in the map when its
            // Response is decoded.
            registerCallback(requestId, callback)
            setLastPacketKey(packetSerializer.serialize(packet))
        }
        try {
            transport.send(packetParser.encode(packet, requestId))
        } catch (exception: Exception) {
            errorCallback(exception)
        }
    }

    fun receiveRaw(data: ByteArray, errorCallback: (Exception) -> Unit) {
        try {
            packetHandler.dispatch(packetParser.decode(data))
        } catch (exception: Exception) {
            errorCallback(exception)
        }
    }

    private fun completeCallback(response: DecodedResult.Response) {
        val callback = pendingCallbacks[response.id]
        pendingCallbacks.remove(response.id)
        // The timer stops once no callback remains; otherwise it restarts for the ones still
        // waiting.
        if (pendingCallbacks.isEmpty()) {
            cancelTimeout()
        } else {
            scheduleTimeout()
        }
        callback?.invoke(response)
    }

    fun setProgressPercent(percent: Int) {
        // Percent scaled to a fraction, so 75 becomes 0.75.
        frameTracker.serverProgress = percent / 100.0
    }

    fun getProgress(): Double {
        return frameTracker.serverProgress
    }

    fun countAckedFrame() {
        frameTracker.nextAckedFrame()

    }

    fun countSentFrame() {
        frameTracker.nextSentFrame()
    }

    fun getSentFrames(): Int {
        return frameTracker.sentFrames
    }

    fun getBytesSent(): Long {
        return byteCounter.counter
    }

    fun scheduleTimeout() {
        timeoutTimer.schedule {
            timeoutAction(lastPacketKey)
        }
    }

    fun cancelTimeout() {
        timeoutTimer.cancel()
    }
}
