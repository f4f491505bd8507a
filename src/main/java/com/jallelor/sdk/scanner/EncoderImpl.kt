/*
 * Turns frame actions into encoded frames, state events and latency statistics around one
 * EncodeRequest at a time. Each Frame action is queued as a TimedFrame and its encoded bytes are
 * appended to the current request. The request's listener pushes outputs into an unbounded
 * channel, and one collector pairs each non-header output, in order, with the oldest queued frame.
 * Another collector restarts the request whenever camera info, config or preview size changes. The
 * request, counters and queue are shared by coroutines launched in this scope.
 */
package com.jallelor.sdk.scanner

import android.content.Context
import android.util.Size

import com.jallelor.sdk.camera.CameraInfo

import com.jallelor.sdk.codec.EncodeException
import com.jallelor.sdk.codec.EncodeRequest
import com.jallelor.sdk.codec.EncoderConfig
import com.jallelor.sdk.codec.EncoderOutput

import com.jallelor.sdk.core.exception.UnexpectedErrorException
import com.jallelor.sdk.encoder.stats.RollingStats
import com.jallelor.sdk.encoder.stats.Summary

import com.jallelor.sdk.encoder.EncodedFrame
import com.jallelor.sdk.encoder.EncodedFrameEvent
import com.jallelor.sdk.encoder.Encoder
import com.jallelor.sdk.encoder.EncoderEvent
import com.jallelor.sdk.encoder.EncoderState

import com.jallelor.sdk.utils.BaseCoroutineScope

import java.io.ByteArrayOutputStream
import java.util.Queue
import java.util.concurrent.LinkedBlockingQueue

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Encoder implementation that turns encoder actions into encoded frames and state events.
 */
internal class EncoderImpl(
    private val context: Context,
    private val cameraInfo: StateFlow<CameraInfo?>,
    private val cameraPreviewSize: StateFlow<Size?>,
    private val encoderInfo: StateFlow<EncoderConfig?>,
    private val encoderTypeFlow: MutableStateFlow<String>,
    private val encoderActions: SharedFlow<EncoderEvent>,
    private val encoderEvents: MutableSharedFlow<EncoderState>,
    private val encoderFrames: MutableSharedFlow<EncodedFrameEvent?>,
    private val encoderAverageTime: MutableStateFlow<Summary>,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : BaseCoroutineScope(defaultDispatcher), Encoder {

    /**
     * Only tryStart sets this, so Frame actions arriving before the first start are dropped.
     */
    private var currentRequest: EncodeRequest? = null

    /**
     * Frame count from the latest Frame action; the output collector compares countedOutputs
     * against it to flag the last frame.
     */
    private var targetFrameCount = 0
    /**
     * Incremented for each non-processed frame on a started request, before encoding, so it counts
     * even when encoding throws.
     */
    private var countedFrames = 0

    /**
     * Outputs are matched to frames purely by order: each non-header output polls the oldest
     * entry.
     */
    private val pendingFrames: Queue<TimedFrame> = LinkedBlockingQueue()
    /**
     * Header output held until the next non-header output, whose bytes it prefixes; it is then
     * cleared.
     */
    private var latestOutput: EncoderOutput? = null
    private var countedOutputs = 0

    // Unbounded, so the listener hands each output on at once and in the encoder's order.
    private val eventFlow = Channel<EncoderOutput>(Channel.UNLIMITED)
    /**
     * Supplies the average, min, max and count published to encoderAverageTime, with samples in
     * seconds.
     */
    private val timeTracker = RollingStats(100)

    /**
     * Callbacks only forward into the channel or launch a coroutine, so output handling stays in
     * one collector, in arrival order.
     */
    private val listener = object : EncodeRequest.Listener {
        override fun onFrameEncoded(encoderOutput: EncoderOutput) {
            eventFlow.trySend(encoderOutput)
        }

        override fun onFinished() {
        }

        override fun onError(exception: Exception) {
            // emit suspends and this callback does not, so the wrapped error is sent from a new
            // coroutine.
            launch { encoderEvents.emit(EncoderState.Error(UnexpectedErrorException(context, exception))) }
        }
    }

    init {
        // Collect and process encoder actions.
        launch {
            encoderActions.collect {
                when (it) {
                    is EncoderEvent.Frame -> {
                        // Both are read when the action arrives; if either is null, no TimedFrame
                        // is queued for this frame.
                        val cfg = encoderInfo.value
                        val crq = currentRequest
                        if (cfg != null && crq != null) {
                            encodeFrame(it, cfg, crq)
                        }
                    }
                    else -> {}
                }
            }
        }
        // Try to start the encoder as soon as the camera is open and encoder config is loaded and camera preview size gets set.
        launch {
            // Nothing runs until all three values are non-null; after that, every change to any of
            // them runs tryStart again, which finishes and replaces currentRequest.
            cameraInfo.filterNotNull().combine(encoderInfo.filterNotNull()) { camera, encoder -> }
                .combine(cameraPreviewSize.filterNotNull()) { _, _ -> }.collect {
                    tryStart()
                }
        }
        // collect events emitted from the EncodeRequest listener, form the encoded frame output.
        launch {
            eventFlow.receiveAsFlow().collect { output ->
                if (output.isHeader) latestOutput = output
                else {
                    val headers = latestOutput
                    val frame = pendingFrames.peek()
                    // The flag is true only on the output that brings the count exactly to the
                    // target. For example, with targetFrameCount 3, the third non-key output is
                    // marked finished.
                    val isEncodeFinished = if (frame != null && !frame.isKeyFrame) {
                        countedOutputs++
                        countedOutputs == targetFrameCount
                    } else false
                    // With no header pending, the output's own bytes are sent unchanged.
                    if (headers == null) outputEncodedFrame(output.data, isEncodeFinished)
                    else {
                        // A 20-byte header and a 500-byte frame give 520 bytes, header first.
                        val bytes = concatBytes(headers.data, output.data)
                        outputEncodedFrame(bytes, isEncodeFinished)
                        latestOutput = null
                    }
                }
            }
        }
    }

    private fun concatBytes(first: ByteArray, second: ByteArray): ByteArray {
        val outputStream = ByteArrayOutputStream()
        outputStream.write(first)
        outputStream.write(second)
        return outputStream.toByteArray()
    }

    private suspend fun outputEncodedFrame(data: ByteArray, isEncodeFinished: Boolean) {
        // If no frame is pending, the output is discarded and no event or timing sample is
        // produced.
        pendingFrames.poll()?.also { frame ->
            recordEncodeTime(frame.timestamp)
            encoderFrames.emit(
                EncodedFrameEvent(
                    EncodedFrame(data, isEncodeFinished, frame.index, frame.isKeyFrame),
                )
            )
        }
    }

    private suspend fun tryStart() {
        // Returns without touching the running request if either value has become null.
        val previewSize = cameraPreviewSize.value ?: return
        val cfg = encoderInfo.value ?: return
        val request = EncodeRequest(previewSize, listener, cfg)
        // A request already running is finished before the new one replaces it.
        currentRequest?.finish()
        // The request is started before its type is published and STARTED is emitted.
        request.start()
        encoderTypeFlow.emit(request.encoderType().toString())
        currentRequest = request
        encoderEvents.emit(EncoderState.StartState.STARTED)
    }

    private suspend fun encodeFrame(frame: EncoderEvent.Frame, cfg: EncoderConfig, crq: EncodeRequest) {
        // The timestamp is taken at queueing, so the recorded latency covers encoding, appending
        // and the wait for output.
        val timedFrame = TimedFrame(System.nanoTime(), frame.source.index, frame.isProcessed)
        pendingFrames.offer(timedFrame)
        // A frame on a request that has not started is still queued, but it is neither encoded nor
        // counted.
        if (crq.isStarted) {
            try {
                if (!frame.isProcessed) ++countedFrames
                val bytes = frame.source.encode(cfg.format)
                crq.appendFrame(bytes)
            } catch (e: EncodeException) {
                encoderEvents.emit(EncoderState.Error(UnexpectedErrorException(context, e)))
            }
        }
        targetFrameCount = frame.frameCount
        // The request finishes only when the count equals frameCount exactly. With frameCount 3,
        // it finishes after the third non-processed frame.
        if (countedFrames != frame.frameCount) {
            return
        }
        crq.finish()
        encoderEvents.emit(EncoderState.DoneState.DONE)
    }

    private suspend fun recordEncodeTime(timestamp: Long) {
        // Nanoseconds to seconds: 250,000,000 ns gives 0.25.
        val elapsedSeconds = (System.nanoTime() - timestamp) / 1e9
        timeTracker.addSample(elapsedSeconds)
        encoderAverageTime.emit(Summary(timeTracker.average, timeTracker.min, timeTracker.max, timeTracker.count))
    }

    override fun doStop() {
        // The finish runs asynchronously, and currentRequest keeps its reference afterwards.
        launch {
            val encodeRequest = currentRequest ?: return@launch
            encodeRequest.finish()
        }
    }

    override fun handleCoroutineException(coroutineContext: CoroutineContext, throwable: Throwable) {
        // tryEmit cannot suspend here; it returns false and the event is lost if the flow's buffer
        // has no room.
        encoderEvents.tryEmit(EncoderState.Error(UnexpectedErrorException(context, throwable)))
        super.handleCoroutineException(coroutineContext, throwable)
    }
}
