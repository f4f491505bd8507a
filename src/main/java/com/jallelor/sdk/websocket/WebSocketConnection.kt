package com.jallelor.sdk.websocket

import hg.e_2
import tf.f0_2
import tf.g0_2
import tf.x_2
import tf.z_2

/**
 * Creates a web socket connection for `httpRequest`.
 */
class WebSocketConnection(
    private val okHttpClient: x_2,
    private val httpRequest: z_2
) {
    private companion object
    /**
     * Set only by connect(); calling send() or close() first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var webSocket: f0_2

    /**
     * Connects to the web socket server of `httpRequest`. Messages are sent to `listener`.
     */
    fun connect(listener: g0_2) {
        webSocket = okHttpClient.D(
            httpRequest,
            listener
        )
    }

    /**
     * Send a close event with status code 1000 and shut down the client's executor.
     *
     * @param reason Reason sent with the close event.
     */
    fun close(reason: String) {
        // 1000 is the WebSocket normal-closure status code.
        webSocket.c(
            1000,
            reason
        )

        // The executor belongs to the client passed in, so any other code sharing that client
        // loses it too.
        okHttpClient.r().c().shutdown()
    }

    /**
     * Send binary data to the web socket.
     *
     * @param bytes Binary data.
     */
    fun send(bytes: ByteArray) {
        webSocket.d(with(e_2) { bytes.e() })
    }
}
