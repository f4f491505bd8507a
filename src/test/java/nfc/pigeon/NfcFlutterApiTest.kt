/*
 * Robolectric tests for the Pigeon bridge that sends NFC events to Dart. The first test registers
 * fake Dart handlers on the channels, fires an adapter broadcast and a mock tag discovery, and
 * checks what arrived. Two tests round-trip tags and payloads through NfcFlutterApi.codec and
 * through TagPayloadCodec. The last test feeds three kinds of reply (no handler, an error list,
 * and a one-element list) and checks that each becomes the matching Result.
 */
package nfc.pigeon

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import app.DartSide
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.StandardMessageCodec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.RuntimeEnvironment
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class NfcFlutterApiTest {
    /**
     * Each channel name is this prefix followed by the method name.
     */
    private val api = "dev.flutter.pigeon.nfc_manager.PigeonFlutterApi."
    private val codec = NfcFlutterApi.codec

    @Test
    fun adapterStateAndDiscoveredTagReachDart() {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        // With hardware and the feature both reported present, getDefaultAdapter returns an
        // adapter the shadow can dispatch tags through.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val side = DartSide()
        val received = mutableListOf<Any?>()
        for (method in listOf("onAdapterStateChanged", "onTagDiscovered")) {
            // Each fake handler decodes the argument list, keeps its first element and answers
            // with an empty list.
            side.dart.setDartMessageHandler(api + method) { message, reply ->
                received.add((codec.decodeMessage(message) as List<*>)[0])
                reply.reply(codec.encodeMessage(listOf<Any?>()))
            }
        }
        val activity = side.controller.get()
        activity.sendBroadcast(Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
            .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_ON))
        // The broadcast reaches its receiver only when the main looper is run.
        shadowOf(activity.mainLooper).idle()
        // The mock tag has ID bytes 4, 0x2a, one ISO_DEP technology with empty extras, and service
        // handle 0.
        val tag = Tag.createMockTag(byteArrayOf(4, 0x2a), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0)
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag)

        // The adapter state arrives on the Dart side as a Long, not an Int.
        assertEquals(NfcAdapter.STATE_ON.toLong(), received[0])
        val nfcTag = received[1] as NfcTag
        assertArrayEquals(byteArrayOf(4, 0x2a), nfcTag.id)
        assertEquals(listOf("android.nfc.tech.IsoDep"), nfcTag.techList)
        assertEquals(IsoDep.get(tag).isExtendedLengthApduSupported, (nfcTag.payloads[0] as PigeonIsoDep).isExtendedLengthApduSupported)
    }

    @Test
    fun tagAndPayloadsComeBackEqual() {
        val payloads = listOf(PigeonIsoDep(null, null, true), PigeonPayloadA(listOf("a")), PigeonPayloadB(listOf(7L)),
            PigeonPayloadC(listOf(1L, "c")), PigeonPayloadD(listOf(true)), PigeonPayloadE(listOf()),
            PigeonPayloadF(listOf(null)), PigeonPayloadG(listOf(2.5)), PigeonPayloadH(listOf("h")),
            PigeonPayloadI(listOf(listOf(3L))), PigeonPayloadJ(listOf(PigeonPayloadA(listOf(9L)))))
        val tag = NfcTag("handle-1", byteArrayOf(1, 2, 3), listOf("android.nfc.tech.NfcA"), payloads)

        // encodeMessage leaves the buffer's position at its end, so it is rewound before decoding.
        val back = (codec.decodeMessage(codec.encodeMessage(listOf(tag))!!.rewind() as ByteBuffer) as List<*>)[0] as NfcTag
        // The tag is compared by its string form, and the payloads by list equality.
        assertEquals(tag.toString(), back.toString())
        assertEquals(payloads, back.payloads)
    }

    @Test
    fun tagPayloadCodecReadsBackPayloadsAAndB() {
        // The codec is reached through the INSTANCE field of its Kotlin object.
        val tagCodec = Class.forName("nfc.pigeon.TagPayloadCodec").getField("INSTANCE").get(null) as StandardMessageCodec
        val payloads = listOf(PigeonPayloadA(listOf("x")), PigeonPayloadB(listOf(7L)))
        assertEquals(payloads, tagCodec.decodeMessage(tagCodec.encodeMessage(payloads)!!.rewind() as ByteBuffer))
    }

    @Test
    fun dartRepliesBecomeSuccessChannelErrorOrConnectionError() {
        val dart = DartExecutor()
        val flutterApi = NfcFlutterApi(dart)
        val results = mutableListOf<Result<Unit>>()
        // No handler is registered yet, so this call fails with channel-error and the channel
        // name.
        flutterApi.onAdapterStateChanged(1L) { results.add(it) }
        dart.setDartMessageHandler(api + "onAdapterStateChanged") { _, reply ->
            reply.reply(codec.encodeMessage(listOf("busy", "Session busy", "again")))
        }
        flutterApi.onAdapterStateChanged(1L) { results.add(it) }
        dart.setDartMessageHandler(api + "onAdapterStateChanged") { _, reply ->
            reply.reply(codec.encodeMessage(listOf(null)))
        }
        flutterApi.onAdapterStateChanged(1L) { results.add(it) }

        // The results are read straight after the calls, so each reply reached its callback
        // synchronously, in call order.
        val noHandler = results[0].exceptionOrNull() as ChannelError
        assertEquals("channel-error", noHandler.code)
        assertEquals(true, noHandler.message!!.contains(api + "onAdapterStateChanged"))
        val error = results[1].exceptionOrNull() as ChannelError
        assertEquals(listOf("busy", "Session busy", "again"), listOf(error.code, error.message, error.details))
        assertEquals(true, results[2].isSuccess)
    }
}
