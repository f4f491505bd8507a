package com.jallelor.sdk.scanner

import android.content.Context
import com.jallelor.sdk.claim.Claim
import com.jallelor.sdk.core.exception.JalleLorException
import com.jallelor.sdk.core.exception.UnexpectedErrorException
import com.jallelor.sdk.streamer.Streamer
import com.jallelor.sdk.streamer.StreamerAction
import com.jallelor.sdk.streamer.StreamerEvent
import com.jallelor.sdk.json.SocketSession
import com.jallelor.sdk.telemetry.FpsTelemetry
import com.jallelor.sdk.result.StreamingResult
import com.jallelor.sdk.scanner.ClientOptions.NetworkOptions
import com.jallelor.sdk.utils.BaseCoroutineScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * A [Streamer] implementation.
 *
 * This class takes the provided input parameters and launches the coroutines required to process all the incoming data.
 * It also provides implementations for external control methods (e.g. [doStop]).
 */
class StreamerImpl(
    private val context: Context,
    streamingUrl: String,
    token: String,
    networkOptions: NetworkOptions,
    private val streamerAction: Flow<StreamerAction>,
    private val streamerEvents: MutableSharedFlow<StreamerEvent>,
    private val frameCount: Flow<Int?>,
    internal val telemetryManager: FpsTelemetry,
    // One coroutine at a time, so the events reach the session in the order the socket reported them.
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)
) : BaseCoroutineScope(defaultDispatcher), Streamer {

    internal var lastException: JalleLorException? = null

    private val callbacks = object : SocketSession.Listener {

        override fun onResult(claimResponse: Claim) {
            emitStreamerEvent(StreamerEvent.ClaimReceived(claimResponse))
        }

        override fun onProgress(progress: Double) {
            emitStreamerEvent(StreamerEvent.Progress(progress))
        }

        override fun onAck(result: StreamingResult) {
            emitStreamerEvent(StreamerEvent.Result(result))
        }

        override fun onReset() {
            emitStreamerEvent(StreamerEvent.Reset)
        }

        override fun onFinish() {
            emitStreamerEvent(StreamerEvent.Finished)
        }

        override fun onConnected() {
            emitStreamerEvent(StreamerEvent.Connected)
        }

        override fun onConnecting() {
            emitStreamerEvent(StreamerEvent.Connecting)
        }

        override fun onError(e: JalleLorException) {
            // A failure recorded from a Failed action takes precedence over the error the socket
            // reports.
            emitStreamerEvent(StreamerEvent.Error(lastException ?: e))
        }
    }

    internal val streamingClient = SocketSession(
        context,
        streamingUrl,
        token,
        networkOptions,
        callbacks
    )

    //region *** Coroutine management ***

    // After callbacks and streamingClient, which the collectors read as soon as they start.
    init {
        // collect never returns while the action flow is live, so the frame-count flow needs its
        // own coroutine below.
        launch {

            // start socket when new stream event arrives
            // whole streaming action including feeding video to the server
            streamerAction
                .collect(StreamerActionCollector(this, this@StreamerImpl))

        }

        // Runs beside action handling, so quality updates are not held up behind a slow send.
        launch {

            // when a new frame count arrives, pass it to the socket
            frameCount
                .collect(StreamerCountCollector(this@StreamerImpl))
        }
    }

    //endregion

    /**
     * Emits from a new coroutine so socket callbacks return at once instead of suspending on a
     * slow collector.
     */
    internal fun emitStreamerEvent(event: StreamerEvent) {
        launch {
            streamerEvents.emit(event)
        }
    }

    /**
     * Returns immediately; the disconnect runs later in this scope.
     */
    override fun doStop() {
        launch {
            streamingClient.closeSocket()
        }
    }

    override fun handleCoroutineException(coroutineContext: CoroutineContext, throwable: Throwable) {
        // tryEmit because this handler cannot suspend; the event is dropped if the flow cannot
        // take it without suspending. It is sent before the base handling runs.
        streamerEvents.tryEmit(StreamerEvent.Error(UnexpectedErrorException(context, throwable)))
        super.handleCoroutineException(coroutineContext, throwable)
    }
}
