/*
 * Runs one WebSocket streaming session that sends requests (text, client start, telemetry, video
 * frames, lux readings and acks) through a PacketDispatcher and passes server replies to a
 * Listener. Incoming socket bytes go from the transport callback into processVideoData and then to
 * packetSender.receiveRaw. The dispatcher map picks handleResultPacket, reportServerError or
 * handleProgress by the DecodedResult subclass. Public send methods are @Synchronized on the
 * instance and expect connect to have opened the socket. Most of them drop the request silently
 * when the socket is closed, but sendVideoFrame throws. Progress packets schedule the reply
 * timeout; results, errors, closeSocket and a closed socket cancel it.
 */
package com.jallelor.sdk.json

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.RectF

import com.jallelor.sdk.counter.PacketDispatcher
import com.jallelor.sdk.cameray.CameraOptions
import com.jallelor.sdk.claim.Claim
import com.jallelor.sdk.encoding.ExtraOptions
import com.jallelor.sdk.transport.Transport
import com.jallelor.sdk.transport.WebSocketTransport
import com.jallelor.sdk.core.ErrorLogger
import com.jallelor.sdk.core.FrameType
import com.jallelor.sdk.core.LogLevel
import com.jallelor.sdk.core.exception.JalleLorException
import com.jallelor.sdk.core.exception.NetworkException
import com.jallelor.sdk.core.exception.ServerException
import com.jallelor.sdk.core.exception.UnexpectedErrorException
import com.jallelor.sdk.logging.IPLog
import com.jallelor.sdk.protocol.DecodedResult
import com.jallelor.sdk.protocol.EncodeRequest
import com.jallelor.sdk.protocol.ParseResult
import com.jallelor.sdk.codec.PacketParser
import com.jallelor.sdk.codec.PacketSerializer
import com.jallelor.sdk.scanner.ClientOptions
import com.jallelor.sdk.scanner.SensorSample
import com.jallelor.sdk.session.MessageDispatcher
import com.jallelor.sdk.session.SessionToken
import com.jallelor.sdk.encoder.stats.MonotonicClock
import com.jallelor.sdk.session.StreamOrientation
import com.jallelor.sdk.telemetry.FpsTelemetry
import com.jallelor.sdk.quality.LuxData
import com.jallelor.sdk.result.AssuranceSource
import com.jallelor.sdk.result.StreamingResult

import kotlin.reflect.KClass

/**
 * Owns the transport, the token holder and the packet pipeline for one connection, and reports
 * every outcome to the given listener rather than returning it.
 */
internal class SocketSession(
    private val context: Context,
    url: String,
    token: String,
    options: ClientOptions.NetworkOptions,
    private val listener: Listener
) {

    /**
     * Must stay declared before socket: buildUrl reads authenticator.token while socket is being
     * initialised, and moving it below would leave authenticator null at that point.
     */
    private val authenticator = SessionToken(token, options)
    private val socket = WebSocketTransport(buildUrl(url), context, options)
    private val streamOrientation = StreamOrientation()

    // Routes each decoded server packet type to its handler
    private val dispatcher =
        MessageDispatcher(
            hashMapOf<KClass<*>, (DecodedResult) -> Unit>(
                DecodedResult.Result::class to { packet: DecodedResult ->
                    handleResultPacket(packet as DecodedResult.Result)
                },
                DecodedResult.ErrorPacket::class to { packet: DecodedResult ->
                    reportServerError(packet as DecodedResult.ErrorPacket)
                },
                DecodedResult.Progress::class to { packet: DecodedResult ->
                    handleProgress(packet as DecodedResult.Progress)
                }
            )
        )

    /**
     * Declared after dispatcher, which it takes as packetHandler. The retryLimit of 5 is read back
     * in sendVideoFrame as the maxAttempts field of each frame packet.
     */
    private val packetSender =
        PacketDispatcher(
            options = options,
            retryLimit = 5,
            timeoutAction = ::onTimeout,
            packetSerializer = PacketSerializer(5, context),
            packetParser = PacketParser(),
            packetHandler = dispatcher
        )

    /**
     * All callbacks run on whatever thread the transport or the send path is on, so
     * implementations should not assume the main thread.
     */
    interface Listener {
        fun onConnected()
        fun onError(error: JalleLorException)
        fun onResult(claim: Claim)
        fun onAck(result: StreamingResult)
        fun onProgress(progress: Double)
        fun onFinish()
        fun onReset()
        fun onConnecting()
    }

    // Progress ratio plus the current progress scaled into the remaining share
    val fillLevel: Double
        get() = packetSender.progressRatio.let { it + (1 - it) * packetSender.getProgress() }

    /**
     * A closed socket drops the text without any error reaching the listener.
     */
    @Synchronized
    fun sendText(text: String) {
        if (!socket.isOpen) {
            return
        }
        sendPacket(EncodeRequest.Text(text)) { onReset() }
    }

    /**
     * Passed to PacketDispatcher as timeoutAction. closeSocket runs first, so the listener sees
     * onFinish before the NetworkException.
     */
    private fun onTimeout(cause: String?) {
        closeSocket(cause)
        val msg = "Socket timeout"
        IPLog.e(TAG, msg)
        val error = NetworkException(context, msg)
        listener.onError(error)
    }

    /**
     * Returns at once; whether the connection opened or failed arrives later through the
     * Transport.Listener set up in connectSocket.
     */
    @Synchronized
    fun connect() {
        connectSocket()
    }

    /**
     * The pending timeout is cancelled before onFinish, and only then is the socket closed with the
     * details as its reason.
     */
    @Synchronized
    fun closeSocket(details: String? = null) {
        packetSender.cancelTimeout()
        listener.onFinish()
        socket.close(details)
    }

    /**
     * The headers carry the session token and the packet's internal options.
     */
    @Synchronized
    fun sendClientStart(clientStartPacket: AssuranceSource) {
        if (!socket.isOpen) {
            return
        }

        ErrorLogger.log(LogLevel.AND7)

        val headers =
            StructConverter
                .buildHeadersJson(context, authenticator.token, clientStartPacket.internalOptions)

        // This reply is where a Claim comes from: ParseResult turns its data into Success, which
        // goes to onResult, or Failure, whose error goes to onError.
        sendPacket(EncodeRequest.ClientStart(clientStartPacket, headers)) {
            onReset()
            val result = ParseResult.parse(context, it.data)
            when (result) {
                is ParseResult.Success -> listener.onResult(result.claim)
                is ParseResult.Failure -> listener.onError(result.error)
            }
        }
    }

    /**
     * Unlike the other senders, a closed socket here throws NetworkException to the caller instead
     * of being ignored.
     */
    @SuppressLint("DefaultLocale")
    @Synchronized
    @Throws(JalleLorException::class)
    fun sendVideoFrame(
        data: ByteArray,
        frameIndex: Long?,
        sensorSamples: List<SensorSample>?,
        faceRect: RectF?,
        faceBlur: String?,
        encoderType: ExtraOptions,
        frameType: FrameType,
        sendFull: Boolean,
        telemetry: FpsTelemetry.TelemetryPayload?
    ) {
        if (!socket.isOpen) {
            throw NetworkException(context, "Cannot send video (socket not connected)")
        }

        val token = authenticator.token
        val maxAttempts = packetSender.retryLimit
        // getLensFacing must not return null here, otherwise the !! throws NullPointerException
        // before anything is encoded or counted.
        val lensFacing = streamOrientation.getLensFacing()!!
        val rotation = streamOrientation.getRotation()
        // The frame number: frames handed off so far plus one, so after 2 frames this is 3.
        val frameNumber = packetSender.getSentFrames() + 1

        // Encoding runs before any counter changes, so a CipherException surfacing as
        // UnexpectedErrorException leaves the bytes-sent and sent-frame counts untouched.
        val encodedFrame = encodeFrame(data, sendFull)
        val packet = EncodeRequest.VideoFrame(
            token,
            maxAttempts,
            lensFacing,
            rotation,
            encoderType,
            frameNumber,
            sendFull,
            sensorSamples,
            frameType,
            faceRect,
            frameIndex,
            faceBlur,
            encodedFrame
        )

        packetSender.getSentFrames()
        frameType.toString()

        // Counts the raw frame size, not the size of the encoded payload.
        packetSender.addBytesSent(data.size.toLong())

        // Telemetry goes only with full frames, and it is queued before the frame packet itself.
        if (sendFull) {
            if (telemetry != null) {
                sendPacket(EncodeRequest.Telemetry(telemetry))
            }
        }

        ErrorLogger.log(LogLevel.AND6)

        // Each acknowledged frame bumps the acked count and pushes a fresh fillLevel to the
        // listener.
        sendPacket(packet) {
            onReset()
            packetSender.countAckedFrame()
            listener.onProgress(fillLevel)
        }

        // Counted only after sendPacket returns, so the next call's frameNumber moves up by one.
        packetSender.countSentFrame()
    }

    /**
     * Sent without a reply callback.
     */
    @Synchronized
    fun sendLuxData(luxData: LuxData) {
        if (!socket.isOpen) {
            return
        }
        sendPacket(EncodeRequest.Lux(luxData))
    }

    /**
     * Sets the number of frames the session streams, over which the upload share is counted.
     */
    fun setFrameCount(value: Int) {
        packetSender.setTotalFrames(value)
    }

    /**
     * Frame size and rotation are kept in streamOrientation, which sendVideoFrame reads for each
     * frame.
     */
    fun setFrameSize(options: CameraOptions?, rotation: Int) {
        streamOrientation.setFrameSize(options, rotation)
    }

    /**
     * Only CipherException is wrapped as UnexpectedErrorException. Any other exception passes up
     * unchanged.
     */
    @Throws(JalleLorException::class)
    private fun encodeFrame(frame: ByteArray, sendFull: Boolean): ByteArray {
        try {
            return packetSender.encryptData(frame, sendFull, authenticator.token)
        } catch (e: CipherException) {
            e.printStackTrace()
            throw UnexpectedErrorException(context, e)
        }
    }

    /**
     * Appends the token as the last path segment, so base "base" and token "tok" give "base/tok";
     * it runs during construction.
     */
    private fun buildUrl(url: String): String {
        val token = authenticator.token
        return "$url/$token"
    }

    /**
     * Each progress packet re-arms the timeout, so the session times out only when the server
     * stops reporting. With a progress ratio of 0.4 and progress 0.5, fillLevel gives 0.4 + 0.6 ×
     * 0.5 = 0.7.
     */
    private fun handleProgress(packet: DecodedResult.Progress) {
        packetSender.scheduleTimeout()
        packetSender.setProgressPercent(packet.percent)
        listener.onProgress(fillLevel)
    }

    /**
     * The timeout is cancelled first, and the ack carrying a monotonic timestamp and the packet's
     * requestId is sent before the listener sees the result.
     */
    private fun handleResultPacket(packet: DecodedResult.Result) {
        packetSender.cancelTimeout()
        val result = StreamingResult(packet.payload, packet.status, authenticator.token)
        val timestamp = MonotonicClock.INSTANCE.currentMillis()
        sendPacket(EncodeRequest.Ack(timestamp, packet.requestId))
        listener.onAck(result)
    }

    /**
     * Cancels the timeout so that a server error is not also followed by a timeout error.
     */
    private fun reportServerError(packet: DecodedResult.ErrorPacket) {
        packetSender.cancelTimeout()
        val error = ServerException(context, packet.message)
        listener.onError(error)
    }

    /**
     * Every incoming socket message passes through here, and any failure receiveRaw reports is
     * wrapped in UnexpectedErrorException for the listener.
     */
    private fun processVideoData(data: ByteArray) {
        packetSender.receiveRaw(data) {
            listener.onError(UnexpectedErrorException(context, it))
        }
    }

    /**
     * Send failures reach the listener as UnexpectedErrorException instead of being thrown. A null
     * callback means the reply is not handled.
     */
    private fun sendPacket(packet: EncodeRequest, callback: ((DecodedResult.Response) -> Unit)? = null) {
        ErrorLogger.log(LogLevel.AND8)
        packetSender.sendPacket(packet, socket, callback) {
            listener.onError(UnexpectedErrorException(context, it))
        }
    }

    /**
     * onFailure only reports a NetworkException, while onClosed also cancels the timeout and calls
     * listener.onReset.
     */
    private fun connectSocket() {
        socket.connect(object : Transport.Listener {
            override fun onOpen() {
                listener.onConnected()
            }

            override fun onClosing(reason: String, code: Int) {
                onReset()
            }

            override fun onFailure(errorMessage: String) {
                val error = NetworkException(context, errorMessage)
                listener.onError(error)
            }

            override fun onMessage(data: ByteArray) {
                onReset()
                processVideoData(data)
            }

            override fun onClosed() {
                onReset()
                packetSender.cancelTimeout()
                listener.onReset()
            }
        })
        // Fires after socket.connect has returned.
        listener.onConnecting()
    }

    companion object {

        /**
         * Prefixes the class name with a plug emoji so this class's log lines stand out.
         */
        private val TAG = "🔌 " + SocketSession::class.java.simpleName

        // Returns the log tag
        private fun onReset() = TAG
    }
}
