/*
 * Drives the NFC wallet plugin the way the Flutter side does, inside an activity built by
 * Robolectric with NFC declared and enabled. Each request is a JSON-RPC string sent as method
 * "call" on the plugin's method channel. The helper then presents the card's tag if the plugin has
 * put the adapter in reader mode, and pumps the main looper until the reply arrives. Failures come
 * back as FlutterException, whose code and details JSON the error helper joins. Plugin events are
 * gathered from the event channel, and setUp reads the card's uid first because every
 * authenticated request names it.
 */
package app.wallet

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import com.selnenix.bitopronew.MainActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import nfccard.WalletCardApplet
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.nio.ByteBuffer

/** Each job as the Dart side calls it on the plugin's channel, with the stand-in card on the reader. */
@RunWith(RobolectricTestRunner::class)
class NfcWalletPluginTest {
    /**
     * Encodes every call and decodes every reply and event.
     */
    private val codec = StandardMethodCodec.INSTANCE
    private lateinit var dart: DartExecutor
    private lateinit var adapter: NfcAdapter
    private lateinit var card: WalletCardApplet
    /**
     * Every event the plugin sends after listen, in arrival order; tests only check that a given
     * one arrived.
     */
    private val events = ArrayList<Any?>()
    /**
     * The card's id as read in setUp; auth() sends it as cardId, so it must be read again whenever
     * card is replaced.
     */
    private var uid = ""
    private val ca = WalletCardApplet.CA_PUBLIC_KEY

    @Before
    fun setUp() {
        // NFC is declared before the activity and its adapter are created.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = activity.flutterEngine.dartExecutor
        adapter = NfcAdapter.getDefaultAdapter(activity)
        shadowOf(adapter).setEnabled(true)
        dart.setDartMessageHandler(NfcWalletPlugin.EVENT_CHANNEL) { message, _ -> events.add(codec.decodeEnvelope(message)) }
        // A listen call on the event channel subscribes, so later plugin events reach the handler
        // above.
        dart.sendFromDart(NfcWalletPlugin.EVENT_CHANNEL, codec.encodeMethodCall(MethodCall("listen", null))) {}
        card = WalletCardApplet()
        uid = result("read_card_status", """{"caPublicKey":"$ca"}""").getString("uid")
    }

    /** Sends one JSON-RPC request, puts the tag on the reader and waits for the answer. */
    private fun call(method: String, params: String, tag: Tag? = card.tag(), json: String? = null): Any? {
        // json replaces the whole request, so malformed text can be sent; otherwise the id is
        // always 7.
        val request = json ?: """{"id":"7","jsonrpc":"2.0","method":"$method","params":$params}"""
        var reply: ByteBuffer? = null
        var done = false
        // The reply callback runs only while the main looper is idled below, so done is polled
        // rather than awaited.
        dart.sendFromDart(NfcWalletPlugin.METHOD_CHANNEL, codec.encodeMethodCall(MethodCall("call", request))) { reply = it; done = true }
        // The tag is presented only once the plugin is in reader mode; passing null presents no
        // card, for requests that must be answered without one.
        if (tag != null && shadowOf(adapter).isInReaderMode) shadowOf(adapter).dispatchTagDiscovered(tag)
        // Waits at most 20 seconds of wall time, idling the main looper so replies posted to it
        // are delivered.
        val end = System.currentTimeMillis() + 20_000
        while (!done && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
        // Error envelopes make decodeEnvelope throw FlutterException; it is returned rather than
        // thrown, so error() can read its code and details.
        return try {
            codec.decodeEnvelope(reply)
        } catch (e: FlutterException) {
            e
        }
    }

    private fun result(method: String, params: String): JSONObject =
        JSONObject(call(method, params) as String).getJSONObject("result")

    private fun error(method: String, params: String, tag: Tag? = card.tag(), json: String? = null): String {
        val e = call(method, params, tag, json) as FlutterException
        // Gives e.g. "-12200 buildSkAuth ()": the channel error code, then the message inside the
        // details' JSON-RPC error object.
        return "${e.code} " + JSONObject(e.details as String).getJSONObject("error").getString("message")
    }

    /**
     * A JSON fragment without braces, spliced into each request's params; the default PIN is the
     * one create() sets.
     */
    private fun auth(pin: String = "secret123") = """"caPublicKey":"$ca","cardId":"$uid","pinCode":"$pin""""

    private fun create(): JSONObject = result("create_wallet", """{${auth()},"accountIndex":0,"reset":false}""")

    /**
     * Flattens each key to "type compressedKey address", so whole key lists compare in one
     * assertion.
     */
    private fun keys(result: JSONObject, key: String = "accountModelKeys"): List<String> {
        val list = result.getJSONArray(key)
        return (0 until list.length()).map { list.getJSONObject(it).let { k -> "${k.getInt("type")} ${k.getString("compressedKey")} ${k.getString("keyToAddress")}" } }
    }

    @Test
    fun readCardStatus_reportsTheCertifiedCardAndItsState() {
        val status = result("read_card_status", """{"caPublicKey":"$ca"}""")
        assertEquals(1, status.getInt("caIndex"))
        assertEquals("[1,2]", status.getJSONArray("capVer").toString())
        // The uid is hex; decoded, its first three bytes are the text WCD.
        assertEquals("WCD", String(uid.chunked(2).map { it.toInt(16).toByte() }.toByteArray()).substring(0, 3))
        // Card status is 0 before any wallet exists and 2 once create() has made one.
        assertEquals(0, status.getInt("cardStatus"))
        create()
        assertEquals(2, result("read_card_status", """{"caPublicKey":"$ca"}""").getInt("cardStatus"))
    }

    @Test
    fun createWallet_givesWordsAndKeysThatRestoreGivesAgain() {
        val created = create()
        val words = created.getString("seedWords")
        assertEquals(12, words.split(" ").size)
        val createdKeys = keys(created)
        assertEquals(4, createdKeys.size)
        // The type 1 key is a 33-byte compressed key with an 02 or 03 prefix, and its address is
        // 0x plus 40 hex digits.
        assertTrue(createdKeys[0], createdKeys[0].matches(Regex("1 0[23][0-9a-f]{64} 0x[0-9a-f]{40}")))
        assertTrue(createdKeys[1], createdKeys[1].split(" ")[2].startsWith("3"))
        assertTrue(events.contains("walletPasswordCreatedEvent"))
        assertEquals(2, result("read_card_status", """{"caPublicKey":"$ca"}""").getInt("cardStatus"))

        // A new card object goes on the reader. Its uid is read again because auth() must name it,
        // and restoring the same words there must give the identical key list.
        card = WalletCardApplet()
        uid = result("read_card_status", """{"caPublicKey":"$ca"}""").getString("uid")
        val restored = result("restore_wallet", """{${auth()},"words":"$words","shortForm":true}""")
        assertEquals(createdKeys, keys(restored))
    }

    @Test
    fun createWallet_onACardWithAWalletNeedsReset() {
        create()
        // Creating over an existing wallet fails unless reset is true, which then gives fresh
        // words.
        assertEquals("-12301 createWalletStateError ()", error("create_wallet", """{${auth()},"accountIndex":0,"reset":false}"""))
        assertEquals(12, result("create_wallet", """{${auth()},"accountIndex":0,"reset":true}""").getString("seedWords").split(" ").size)
    }

    @Test
    fun readAccountPublicKey_readsTheWalletsKeys() {
        val created = keys(create())
        val read = keys(result("read_account_publicKey", """{${auth()},"supportMainNet":[1,3]}"""))
        // Only the requested types 1 and 3 come back, in that order; in create's list they sit at
        // positions 0 and 2.
        assertEquals(listOf(created[0], created[2]), read)
    }

    @Test
    fun readUtxoPublicKey_readsTheLastScannedKey() {
        create()
        val key = result("read_utxo_publicKey", """{${auth()},"coinType":2}""").getJSONObject("utxoModelKey")
        assertEquals(2, key.getInt("type"))
        assertEquals(2, key.getInt("addressIndex"))
        // Type 1 is refused as a UTXO coin type with InvalidParams.
        assertEquals("-32602 InvalidParams (type invalid)", error("read_utxo_publicKey", """{${auth()},"coinType":1}"""))
    }

    @Test
    fun newBlockchain_addsDogeWhoseKeysCanThenBeRead() {
        create()
        // Adding type 12 reports it in blockchainPlus with coin code 0x0B; after that its UTXO key
        // can be read and gives a D address.
        val plus = result("new_blockchain", """{${auth()},"types":[12]}""").getJSONArray("blockchainPlus").getJSONObject(0)
        assertEquals(12, plus.getInt("type"))
        assertEquals("0x0B", plus.getString("coinCode"))
        val doge = result("read_utxo_publicKey", """{${auth()},"coinType":12}""").getJSONObject("utxoModelKey")
        assertEquals(12, doge.getInt("type"))
        assertTrue(doge.getString("keyToAddress"), doge.getString("keyToAddress").startsWith("D"))
    }

    @Test
    fun resetWallet_wipesPinAndWallet() {
        create()
        // Reset needs only the CA key, no PIN, and brings the card back to status 0.
        assertEquals("success", result("reset_wallet", """{"caPublicKey":"$ca"}""").getString("message"))
        assertEquals(0, result("read_card_status", """{"caPublicKey":"$ca"}""").getInt("cardStatus"))
    }

    @Test
    fun pinErrors_wrongPinThenRetryLimit() {
        create()
        val wrong = """{${auth("wrong1234")},"supportMainNet":[1]}"""
        assertEquals("-12200 buildSkAuth ()", error("read_account_publicKey", wrong))
        assertEquals("-12200 buildSkAuth ()", error("read_account_publicKey", wrong))
        // The third wrong PIN in a row gets the limit error and sends PIN_LIMITED_EVENT; from then
        // on even the right PIN is refused.
        assertEquals("-12203 buildSkPinLimited ()", error("read_account_publicKey", wrong))
        assertTrue(events.contains(NfcWalletPlugin.PIN_LIMITED_EVENT))
        assertEquals("-12203 buildSkPinLimited ()", error("read_account_publicKey", """{${auth()},"supportMainNet":[1]}"""))
        // Reset still works on the locked card, and a new wallet then refuses the five-character
        // PIN with a format error.
        assertEquals("success", result("reset_wallet", """{"caPublicKey":"$ca"}""").getString("message"))
        assertEquals("-12150 passwordFormat ()", error("create_wallet", """{${auth("short")},"accountIndex":0,"reset":false}"""))
    }

    @Test
    fun channelErrors_areAnsweredWithTheirCodes() {
        val plainTag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(1), arrayOf(Bundle()), 0L)
        // A tag that is not the card is refused as InvalidParams (Tag).
        assertEquals("-32602 InvalidParams (Tag)", error("read_card_status", """{"caPublicKey":"$ca"}""", plainTag))
        // A params object without caPublicKey is reported as a params parse error, not as a
        // malformed request.
        assertEquals("-32602 InvalidParams (Parser error)", error("read_card_status", """{"ca":"$ca"}"""))
        // Text that is not JSON is answered before any card is needed, so no tag is presented.
        assertEquals("-32700 ParserError ()", error("", "", null, "not json"))
        assertEquals("-32601 MethodNotFound (pay)", error("pay", "{}", null))
        create()
        // A cardId of twenty zero hex digits differs from the card's uid and is refused as
        // cardIncorrect.
        assertEquals("-13000 cardIncorrect ()", error("read_account_publicKey", """{${auth().replace(uid, "00".repeat(10))},"supportMainNet":[1]}"""))
        // After loseAfter(3) the card drops out during the request, which is answered as tagLoss;
        // walletExecuteEvent has been sent by then.
        card.loseAfter(3)
        assertEquals("-13002 tagLoss ()", error("read_account_publicKey", """{${auth()},"supportMainNet":[1]}"""))
        assertTrue(events.contains("walletExecuteEvent"))
        shadowOf(adapter).setEnabled(false)
        // With NFC switched off the request fails with -3 before any tag is asked for.
        assertEquals("-3 NfcNeedsEnable ()", error("read_card_status", """{"caPublicKey":"$ca"}""", null))
    }

    @Test
    fun createWallet_givesItsUtxoKeysToo() {
        val created = create()
        // utxoModelKeys holds exactly the created keys of types 2 and 6, in the same order.
        assertEquals(keys(created).filter { it.startsWith("2 ") || it.startsWith("6 ") }, keys(created, "utxoModelKeys"))
    }

    @Test
    fun answeredRequest_leavesReaderMode() {
        assertEquals(0, result("read_card_status", """{"caPublicKey":"$ca"}""").getInt("cardStatus"))
        // Once a request is answered, the plugin has left reader mode.
        assertFalse(shadowOf(adapter).isInReaderMode)
    }
}
