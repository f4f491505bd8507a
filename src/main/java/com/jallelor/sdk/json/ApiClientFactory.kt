package com.jallelor.sdk.json

import android.content.Context
import com.jallelor.sdk.scanner.ClientOptions
import com.jallelor.sdk.websocket.WebSocketConnection
import tf.x_2
import tf.z_2
import java.util.concurrent.TimeUnit

object ApiClientFactory {
    /**
     * The first timeout comes from networkOptions in seconds. The second is fixed at 5 seconds
     * whatever the options say.
     */
    fun createClient(url: String, context: Context, networkOptions: ClientOptions.NetworkOptions): WebSocketConnection =
        WebSocketConnection(
            buildHttpClientBuilder(context, networkOptions)
                .d(networkOptions.timeoutSeconds, TimeUnit.SECONDS)
                .L(5, TimeUnit.SECONDS)
                .b(),
            buildRequest(url)
        )

    private fun buildHttpClientBuilder(context: Context, networkOptions: ClientOptions.NetworkOptions): x_2.a_2 =
        if (networkOptions.certificates.isEmpty())
            x_2.a_2()
        else
            LuxDataWriter.enableCertificatePinning(context, networkOptions)

    private fun buildRequest(url: String) =
        z_2.a_2()
            .m(url)
            .b()
}
