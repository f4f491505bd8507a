package com.jallelor.sdk.scanner

import com.jallelor.sdk.cameray.CameraOptions
import com.jallelor.sdk.options.Options

/** What the host app sets for a session. */
class ClientOptions(
    val captureOptions: CaptureOptions = CaptureOptions(),
    val uiOptions: Options.DisplayConfig = Options.DisplayConfig(),
    val networkOptions: NetworkOptions = NetworkOptions()
) {
    class CaptureOptions(val facing: CameraOptions = CameraOptions.FRONT)

    /** [timeoutSeconds] bounds connecting and each wait for the server; [certificates] pins hosts to "sha256/..." hashes. */
    class NetworkOptions(
        val timeoutSeconds: Long = 10,
        val certificates: Map<String, List<String>> = emptyMap()
    )
}
