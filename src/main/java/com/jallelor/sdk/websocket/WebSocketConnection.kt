package com.jallelor.sdk.websocket

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString

/**
 * Creates a web socket connection for `httpRequest`.
 */
class WebSocketConnection(
    private val okHttpClient: OkHttpClient,
    private val httpRequest: Request
) {
    private companion object
    /**
     * Set only by connect(); calling send() or close() first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var webSocket: WebSocket

    /**
     * Connects to the web socket server of `httpRequest`. Messages are sent to `listener`.
     */
    fun connect(listener: WebSocketListener) {
        webSocket = okHttpClient.newWebSocket(
            httpRequest,
            listener
        )
    }

    /**
     * Send a close event with status code 1000 and shut down the client's executor.
     *
     * @param reason Reason sent with the close event.
     */
    fun close(reason: String?) {
        // 1000 is the WebSocket normal-closure status code.
        webSocket.close(
            1000,
            reason
        )

        // The executor belongs to the client passed in, so any other code sharing that client
        // loses it too.
        okHttpClient.dispatcher.executorService.shutdown()
    }

    /**
     * Send binary data to the web socket.
     *
     * @param bytes Binary data.
     */
    fun send(bytes: ByteArray) {
        webSocket.send(bytes.toByteString())
    }
}
