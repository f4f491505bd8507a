/*
 * Routes a decoded packet to the handler registered for its exact runtime class. Unhandled packets
 * and classes with no entry throw instead of being dropped.
 */
package com.jallelor.sdk.session

import com.jallelor.sdk.protocol.DecodedResult
import kotlin.reflect.KClass

internal class MessageDispatcher(val hashMap: HashMap<KClass<*>, (DecodedResult) -> Unit>) {
    @Throws(Exception::class)
    fun dispatch(packet: DecodedResult) {
        if (packet !is DecodedResult.Unhandled && hashMap.containsKey(packet::class)) {
            hashMap[packet::class]?.invoke(packet)
        } else {
            throw Exception("Received unknown message")
        }
    }
}
