package com.ixrerex.jumiomobilesdk

import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail
import org.robolectric.shadows.ShadowLooper

/** Plays the Dart side of the SDK plugin's channels in tests: calls its methods and collects its events. */
class DartSide(private val executor: DartExecutor) {
    private val codec = StandardMethodCodec.INSTANCE
    val events = CopyOnWriteArrayList<Map<*, *>>()

    init {
        executor.setDartMessageHandler("${MobileSdkPlugin.CHANNEL}/events") { message, _ ->
            message?.let { events.add(codec.decodeEnvelope(it) as Map<*, *>) }
        }
        executor.sendFromDart("${MobileSdkPlugin.CHANNEL}/events", codec.encodeMethodCall(MethodCall("listen", null)), null)
    }

    /** Calls the method and waits for its reply; an error reply throws FlutterException. */
    fun call(method: String, arguments: Map<String, Any?>? = null): Any? {
        var reply: java.nio.ByteBuffer? = null
        var replied = false
        executor.sendFromDart(MobileSdkPlugin.CHANNEL, codec.encodeMethodCall(MethodCall(method, arguments))) {
            reply = it
            replied = true
        }
        idleUntil { replied }
        return reply?.let { codec.decodeEnvelope(it) }
    }

    fun steps() = events.filter { it["event"] == "step" }.map { it["step"] }

    fun lastStep(step: String) = events.last { it["step"] == step }

    /** Runs the main looper until the condition holds (backend calls answer from another thread). */
    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out; events: $events")
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }
}
