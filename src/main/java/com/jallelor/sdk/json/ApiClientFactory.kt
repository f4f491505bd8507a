/*
 * Creates a WebSocketConnection from an OkHttp client and a GET request for the given URL. The
 * client gets the options' connect timeout in seconds and a fixed 5-second ping interval, at which
 * OkHttp pings the open socket.
 */
package com.jallelor.sdk.json

import android.content.Context
import com.jallelor.sdk.scanner.ClientOptions
import com.jallelor.sdk.websocket.WebSocketConnection
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

object ApiClientFactory {
    fun createClient(url: String, context: Context, networkOptions: ClientOptions.NetworkOptions): WebSocketConnection =
        WebSocketConnection(
            buildHttpClientBuilder(context, networkOptions)
                .connectTimeout(networkOptions.timeoutSeconds, TimeUnit.SECONDS)
                .pingInterval(5, TimeUnit.SECONDS)
                .build(),
            buildRequest(url)
        )

    private fun buildHttpClientBuilder(context: Context, networkOptions: ClientOptions.NetworkOptions): OkHttpClient.Builder =
        if (networkOptions.certificates.isEmpty())
            OkHttpClient.Builder()
        else
            LuxDataWriter.enableCertificatePinning(context, networkOptions)

    private fun buildRequest(url: String) =
        Request.Builder()
            .url(url)
            .build()
}
