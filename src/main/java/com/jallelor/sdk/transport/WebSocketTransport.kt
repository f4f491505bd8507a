/*
 * Adapts a WebSocketConnection built by ApiClientFactory to the Transport interface. connect must
 * be called before events flow: it stores the listener and relays OkHttp callbacks to it, turning
 * binary frames into byte arrays and failures into a message string. An opened flag follows the
 * socket life cycle, set on open and cleared on close or failure, and backs isOpen. send and close
 * pass straight to the connection.
 */
package com.jallelor.sdk.transport

import android.content.Context
import com.jallelor.sdk.encoder.stats.simpleNameOf
import com.jallelor.sdk.json.ApiClientFactory
import com.jallelor.sdk.logging.IPLog
import com.jallelor.sdk.scanner.ClientOptions
import com.jallelor.sdk.websocket.WebSocketConnection
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/** The bidirectional communication channel constructed over a `WebSocket`. */
internal class WebSocketTransport(url: String, context: Context, networkOptions: ClientOptions.NetworkOptions) : Transport {

    private val connection: WebSocketConnection
    private var listener: Transport.Listener? = null
    private var opened = false

    val isOpen: Boolean
        get() = opened

    init {
        connection = ApiClientFactory.createClient(url, context, networkOptions)
    }

    fun connect(listener: Transport.Listener) {
        this.listener = listener
        connection.connect(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                super.onOpen(webSocket, response)
                opened = true
                listener.onOpen()
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                super.onMessage(webSocket, bytes)
                // Only binary frames are forwarded; text frames reach the listener's default no-op
                // handler.
                listener.onMessage(bytes.toByteArray())
            }

            // onClosing passes the reason before the code, unlike OkHttp's order, and does not
            // clear opened; only onClosed does.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosing(webSocket, code, reason)
                listener.onClosing(reason, code)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosed(webSocket, code, reason)
                opened = false
                listener.onClosed()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                super.onFailure(webSocket, t, response)
                // A Throwable with no message is reported as an empty string.
                val errorMessage = t.message ?: ""
                IPLog.e(simpleNameOf(this), "Error: $errorMessage")
                opened = false
                listener.onFailure(errorMessage)
            }
        })
    }

    override fun send(data: ByteArray) {
        connection.send(data)
    }

    fun close(reason: String?) {
        connection.close(reason)
    }
}
