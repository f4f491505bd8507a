/*
 * Translates each StreamerAction collected from the streamer's action flow into one call on its
 * socket session, so that connecting, sending claims, lux data and video frames, reporting failure
 * or cancellation, and closing all run in the order the actions arrive. Collection is sequential,
 * so a slow send delays the next action.
 */
package com.jallelor.sdk.scanner

import com.jallelor.sdk.core.ErrorLogger
import com.jallelor.sdk.core.LogLevel2
import com.jallelor.sdk.core.exception.JalleLorException
import com.jallelor.sdk.encoder.stats.toBase64
import com.jallelor.sdk.streamer.StreamerAction
import com.jallelor.sdk.streamer.StreamerEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class StreamerActionCollector(
    private val scope: CoroutineScope,
    private val streamer: StreamerImpl
) : FlowCollector<StreamerAction> {

    override suspend fun emit(value: StreamerAction) {
        when (value) {
            is StreamerAction.Connect -> streamer.streamingClient.connect()
            is StreamerAction.ClientStart -> streamer.streamingClient.sendClientStart(value.claim)
            is StreamerAction.LuxData -> streamer.streamingClient.sendLuxData(value.luxData)
            is StreamerAction.Failed -> {
                // This is stored before the text is sent, so the session's onError callback in
                // StreamerImpl reports this exception instead of the one the socket raises.
                streamer.lastException = value.exception
                // Only the exception's simple class name goes to the server.
                streamer.streamingClient.sendText(value.exception.javaClass.simpleName)
            }
            is StreamerAction.Cancelled -> streamer.streamingClient.sendText("user_cancelled")
            is StreamerAction.Finish -> streamer.streamingClient.closeSocket()
            is StreamerAction.FrameSize -> streamer.streamingClient.setFrameSize(value.lensFacing, value.rotation)
            is StreamerAction.VideoFrame -> {
                val result = value.result
                ErrorLogger.log(LogLevel2.AND5)
                try  {
                    streamer.streamingClient.sendVideoFrame(
                        result.data,
                        result.timestampMs,
                        result.sensorSamples,
                        result.faceRect,
                        result.signature?.toBase64() ?: "",
                        result.extraConfig,
                        result.captureMode,
                        result.sendFull,
                        when (result.sendFull) {
                            // Telemetry is built only for full frames; otherwise null is passed.
                            true -> streamer.telemetryManager.buildTelemetry()
                            false -> null
                        }
                    )
                } catch(e: JalleLorException) {
                    // A failed send becomes an Error event and collection goes on; other
                    // throwables escape emit and end this collection.
                    streamer.emitStreamerEvent(StreamerEvent.Error(e))
                }
            }
        }
    }
}
