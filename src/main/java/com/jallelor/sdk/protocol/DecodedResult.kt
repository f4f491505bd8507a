package com.jallelor.sdk.protocol

/** A packet the server sent, as FrameCodec read it. */
internal sealed class DecodedResult {
    /** The reply to the request [id]: [data] is its JSON text, [ack] the server's receipt time. */
    class Response(val id: Int, val data: String, val ack: Long) : DecodedResult()

    class Progress(val percent: Int) : DecodedResult()

    class Result(val payload: String, val status: String, val requestId: Int) : DecodedResult()

    class ErrorPacket(val message: String) : DecodedResult()

    class Unhandled(val type: String) : DecodedResult()
}
