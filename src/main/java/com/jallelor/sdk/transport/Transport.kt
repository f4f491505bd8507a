package com.jallelor.sdk.transport

/** A binary message channel to the streaming server. */
internal interface Transport {
    fun send(data: ByteArray)

    interface Listener {
        fun onOpen()
        fun onMessage(data: ByteArray)
        fun onClosing(reason: String, code: Int)
        fun onClosed()
        fun onFailure(errorMessage: String)
    }
}
