package com.jallelor.sdk.codec

import android.content.Context
import com.jallelor.sdk.protocol.EncodeRequest

/** Names a packet for the logs and the timeout report, e.g. "ClientStart/v5". */
internal class PacketSerializer(private val version: Int, private val context: Context) {
    fun serialize(packet: EncodeRequest): String = "${packet.javaClass.simpleName}/v$version"
}
