// Stand-in for the SDK's video encoder (a MediaCodec session, which Robolectric lacks): on start it
// gives a header (format and frame size), then each frame's pixels compressed with Deflate, so the
// output follows the input frame for frame.
package com.jallelor.sdk.codec

import android.util.Size
import java.io.ByteArrayOutputStream
import java.util.zip.Deflater

class EncodeRequest(private val size: Size, private val listener: Listener, private val config: EncoderConfig) {
    interface Listener {
        fun onFrameEncoded(encoderOutput: EncoderOutput)
        fun onFinished()
        fun onError(exception: Exception)
    }

    @Volatile
    var isStarted = false
        private set

    fun encoderType(): String = config.format

    fun start() {
        isStarted = true
        listener.onFrameEncoded(EncoderOutput("${config.format};${size.width}x${size.height};".toByteArray(), true))
    }

    @Throws(EncodeException::class)
    fun appendFrame(bytes: ByteArray) {
        if (!isStarted) throw EncodeException("Encoder not started")
        val deflater = Deflater(Deflater.BEST_SPEED)
        deflater.setInput(bytes)
        deflater.finish()
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer))
        deflater.end()
        listener.onFrameEncoded(EncoderOutput(out.toByteArray(), false))
    }

    fun finish() {
        if (isStarted) {
            isStarted = false
            listener.onFinished()
        }
    }
}

class EncoderOutput(val data: ByteArray, val isHeader: Boolean)

class EncodeException(message: String) : Exception(message)
