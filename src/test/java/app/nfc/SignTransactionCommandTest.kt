/*
 * Drives the wallet plugin the way Dart does. Each request is a JSON-RPC string sent on the
 * plugin's method channel. If the plugin puts the NFC adapter into reader mode, the test taps the
 * card applet's tag and then waits for the reply. walletKeys must run first: it reads the card's
 * uid, sets the auth fragment that every later request embeds, and creates the wallet whose keys
 * the signing tests spend from. The signed results are then checked with bitcoinj script
 * verification, web3j decoding and key recovery, and the TRON protobufs of Trident.
 */
package app.nfc

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import app.wallet.NfcWalletPlugin
import com.google.protobuf.ByteString
import com.selnenix.bitopronew.MainActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import nfccard.WalletCardApplet
import org.bitcoinj.core.Base58
import org.bitcoinj.core.Coin
import org.bitcoinj.core.Transaction
import org.bitcoinj.core.Utils
import org.bitcoinj.params.MainNetParams
import org.bitcoinj.script.Script
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.tron.trident.proto.Chain
import org.tron.trident.proto.Contract
import org.tron.trident.utils.Base58Check
import org.web3j.crypto.Hash
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.crypto.SignedRawTransaction
import org.web3j.crypto.TransactionDecoder
import org.web3j.crypto.transaction.type.Transaction1559
import java.math.BigInteger
import java.nio.ByteBuffer

/** `sign` per coin with the stand-in card, and `settle_utxo_transaction`, as the Dart side calls them. */
@RunWith(RobolectricTestRunner::class)
class SignTransactionCommandTest {
    private val codec = StandardMethodCodec.INSTANCE
    /**
     * The card's CA public key, sent with every request as caPublicKey.
     */
    private val ca = WalletCardApplet.CA_PUBLIC_KEY
    private lateinit var dart: DartExecutor
    private lateinit var adapter: NfcAdapter
    /**
     * JUnit builds a new instance for each test, so each test starts with a fresh card; within one
     * test the card's state carries across calls.
     */
    private val card = WalletCardApplet()
    /**
     * The CA key, cardId and PIN as a JSON fragment spliced into request params; it stays empty
     * until walletKeys runs.
     */
    private var auth = ""

    @Before
    fun setUp() {
        // The NFC feature is declared before the activity starts, because Robolectric's
        // getDefaultAdapter gives no adapter without it.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = activity.flutterEngine.dartExecutor
        adapter = NfcAdapter.getDefaultAdapter(activity)
        shadowOf(adapter).setEnabled(true)
    }

    private fun call(method: String, params: String, tap: Boolean = true): Any? {
        var reply: ByteBuffer? = null
        // The params text is spliced in raw, so callers must pass valid JSON.
        val request = """{"id":"9","jsonrpc":"2.0","method":"$method","params":$params}"""
        dart.sendFromDart(NfcWalletPlugin.METHOD_CHANNEL, codec.encodeMethodCall(MethodCall("call", request))) { reply = it }
        // The tag is dispatched only if the plugin entered reader mode while handling the send;
        // calls made with tap false never touch the card.
        if (tap && shadowOf(adapter).isInReaderMode) shadowOf(adapter).dispatchTagDiscovered(card.tag())
        // The reply can come after sendFromDart returns, so the loop idles the main looper every 5
        // ms for up to 60 seconds; past that the reply stays null.
        val end = System.currentTimeMillis() + 60_000
        while (reply == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
        // An error envelope makes decodeEnvelope throw FlutterException; it is returned instead of
        // thrown so tests can read its details.
        return try { codec.decodeEnvelope(reply) } catch (e: FlutterException) { e }
    }

    /**
     * A successful reply is a JSON-RPC string whose payload sits under result.
     */
    private fun result(method: String, params: String) = JSONObject(call(method, params) as String).getJSONObject("result")

    /** The wallet's key of a coin (1 ETH, 2 BTC, 3 TRON, 6 LTC), as create_wallet reports it. */
    private fun walletKeys(): Map<Int, JSONObject> {
        // The uid read here is passed as cardId in every later request.
        val uid = result("read_card_status", """{"caPublicKey":"$ca"}""").getString("uid")
        auth = """"caPublicKey":"$ca","cardId":"$uid","pinCode":"secret123""""
        val keys = result("create_wallet", """{$auth,"accountIndex":0,"reset":false}""").getJSONArray("accountModelKeys")
        // Keys are indexed by their type field; associateBy keeps the last key when a type
        // repeats.
        return (0 until keys.length()).map { keys.getJSONObject(it) }.associateBy { it.getInt("type") }
    }

    private fun sign(type: Int, transactionType: String, data: JSONObject, evmType: Int? = null): String {
        // The evmType field is added only when given, with its leading comma, so the JSON stays
        // valid either way.
        val evm = if (evmType == null) "" else ""","evmType":$evmType"""
        return result("sign", """{$auth,"type":$type,"transactionType":"$transactionType"$evm,"data":$data}""").getString("sign")
    }

    /**
     * Each candidate gets its own tx_hash, the SHA-256 of its index byte, and tx_output_n equal to
     * its index, all locked by the same script. An input's outpoint index therefore tells which
     * candidate it spends.
     */
    private fun utxoData(key: JSONObject, to: String, amount: Long, feeRate: Int, script: String, values: List<Long>) = JSONObject()
        .put("feeRate", feeRate).put("toAddress", to).put("sendAmount", amount).put("type", key.getInt("type"))
        .put("fromPublicKey", JSONObject().put("type", key.getInt("type")).put("compressedKey", key.getString("compressedKey"))
            .put("uncompressedKey", key.getString("uncompressedKey")).put("change", key.getBoolean("change"))
            .put("addressIndex", key.getInt("addressIndex")))
        .put("candidateUtxo", JSONArray(values.mapIndexed { i, value ->
            JSONObject().put("tx_hash", Utils.HEX.encode(Hash.sha256(byteArrayOf(i.toByte())))).put("tx_input_n", -1)
                .put("tx_output_n", i).put("value", value).put("script", script).put("address", "").put("confirmations", 6)
        }))

    /**
     * HASH160 of the hex-decoded bytes, returned as hex.
     */
    private fun hash160(hex: String) = Utils.HEX.encode(Utils.sha256hash160(Utils.HEX.decode(hex)))

    /**
     * Nested segwit (P2SH-P2WPKH) script: OP_HASH160, a 20-byte push of the hash of the witness
     * program 0014 plus the key hash, then OP_EQUAL.
     */
    private fun p2shScript(key: JSONObject) = "a914${hash160("0014" + hash160(key.getString("compressedKey")))}87"

    /** Every input of [hex] spends [script] of the given value (bitcoinj checks signature and scripts). */
    private fun assertSpends(hex: String, script: String, values: List<Long>): Transaction {
        val tx = Transaction(MainNetParams.get(), Utils.HEX.decode(hex))
        // Each input's value is looked up by its outpoint index, which utxoData set to the
        // candidate's position, so values must follow candidate order. correctlySpends throws on a
        // bad signature or script.
        tx.inputs.forEachIndexed { i, input ->
            input.scriptSig.correctlySpends(tx, i, input.witness, Coin.valueOf(values[input.outpoint.index.toInt()]),
                Script(Utils.HEX.decode(script)), Script.ALL_VERIFY_FLAGS)
        }
        return tx
    }

    @Test
    fun btcSign_spendsTheCardKeysSegwitOutputsWithChange() {
        val key = walletKeys().getValue(2)
        val to = "bc1qw508d6qejxtdg4y5r3zarvary0c5xw7kv8f3t4"
        // Neither the 100,000 nor the 80,000 candidate covers 150,000 alone, so both are spent.
        val hex = sign(2, "native", utxoData(key, to, 150_000, 10, p2shScript(key), listOf(100_000, 80_000)))
        val tx = assertSpends(hex, p2shScript(key), listOf(100_000, 80_000))
        assertEquals(2, tx.inputs.size)
        // The change is 180,000 minus 150,000 minus a fee of 2,620, which is 27,380; the fee is
        // 262 times the rate of 10.
        assertEquals(listOf(150_000L, 180_000 - 150_000 - 2620L), tx.outputs.map { it.value.value })
        // The payment output is the bech32 address's witness program: OP_0 and its 20-byte hash.
        assertEquals("0014751e76e8199196d454941c45d1b3a323f1433bd6", Utils.HEX.encode(tx.outputs[0].scriptBytes))
        // The change goes back to the same script the inputs spent.
        assertEquals(p2shScript(key), Utils.HEX.encode(tx.outputs[1].scriptBytes))
    }

    @Test
    fun ltcSign_spendsTheCardKeysSegwitOutput() {
        val key = walletKeys().getValue(6)
        // The single output shows that the 270 above 40,000 goes entirely to the fee, with no
        // change output.
        val hex = sign(6, "native", utxoData(key, key.getString("keyToAddress"), 40_000, 2, p2shScript(key), listOf(40_270)))
        val tx = assertSpends(hex, p2shScript(key), listOf(40_270))
        assertEquals(listOf(40_000L), tx.outputs.map { it.value.value })
    }

    @Test
    fun dogeSign_spendsTheAddedBlockchainsKey() {
        walletKeys()
        // Coin type 12 is not among the keys create_wallet reports, so it is added with
        // new_blockchain, and its coinCode goes into the sign request.
        val coinCode = result("new_blockchain", """{$auth,"types":[12]}""").getJSONArray("blockchainPlus").getJSONObject(0).getString("coinCode")
        val key = result("read_utxo_publicKey", """{$auth,"coinType":12}""").getJSONObject("utxoModelKey")
        // Legacy P2PKH script: OP_DUP OP_HASH160, the 20-byte key hash, then OP_EQUALVERIFY
        // OP_CHECKSIG.
        val script = "76a914${hash160(key.getString("compressedKey"))}88ac"
        val data = utxoData(key, key.getString("keyToAddress"), 3_000_000, 1000, script, listOf(900_000, 5_000_000)).put("coinCode", coinCode)
        val tx = assertSpends(sign(12, "native", data), script, listOf(900_000, 5_000_000))
        // Only the 5,000,000 candidate at index 1 is spent, since the 900,000 one cannot cover
        // 3,000,000.
        assertEquals(listOf(1L), tx.inputs.map { it.outpoint.index })
        // The fee is 5,000,000 minus 3,000,000 minus 1,757,000, which is 243,000, the same as the
        // estimate for this one-input spend at rate 1000 in the settle test.
        assertEquals(listOf(3_000_000L, 1_757_000L), tx.outputs.map { it.value.value })
    }

    @Test
    fun ethSign_eip1559AndLegacy_recoverToTheCardsAddress() {
        val key = walletKeys().getValue(1)
        val to = "0x" + "ab".repeat(20)
        val token = "0x" + "cd".repeat(20)
        fun data(extra: String) = JSONObject("""{"nonce":"7","gasLimit":"60000","amount":"1000","toAddress":"$to","chainId":5,
            "publicKey":"${key.getString("uncompressedKey")}",$extra}""")
        val fees = """"maxFeePerGas":"30000000000","maxPriorityFeePerGas":"2000000000""""
        // Native and token transfers are each signed once with the two fee fields and once with
        // gasPrice alone, each under the evmType shown.
        val cases = listOf(
            sign(1, "native", data(fees), 2) to to,
            sign(1, "token", data("""$fees,"contractAddress":"$token""""), 1) to token,
            sign(1, "native", data(""""gasPrice":"20000000000""""), 3) to to,
            sign(1, "token", data(""""gasPrice":"20000000000","contractAddress":"$token""""), 3) to token)
        for ((hex, recipient) in cases) {
            val tx = TransactionDecoder.decode(hex) as SignedRawTransaction
            // web3j recovers from from the signature, so it equals the wallet's address only if
            // the card signed with that key.
            assertEquals(key.getString("keyToAddress"), tx.from)
            // A legacy transaction yields its chainId from the signature; for the typed EIP-1559
            // form the test falls back to the chainId in the payload.
            assertEquals(5L, tx.chainId ?: (tx.transaction as Transaction1559).chainId)
            // A token transfer is addressed to the contract, not the recipient.
            assertEquals(recipient, tx.to)
        }
        val eip1559 = TransactionDecoder.decode(cases[0].first).transaction as Transaction1559
        assertEquals(BigInteger("2000000000"), eip1559.maxPriorityFeePerGas)
        assertEquals(BigInteger("30000000000"), eip1559.maxFeePerGas)
        // ERC-20 transfer calldata is the selector a9059cbb, then the recipient left-padded to 32
        // bytes, then 1000 as a 32-byte number. The prefix check accepts data with or without 0x.
        assertEquals("0xa9059cbb" + "0".repeat(24) + "ab".repeat(20) + "%064x".format(1000),
            TransactionDecoder.decode(cases[3].first).data.let { if (it.startsWith("0x")) it else "0x$it" })
    }

    @Test
    fun tronSign_nativeAndTrc20_areSignedByTheCardsKey() {
        val key = walletKeys().getValue(3)
        val from = key.getString("keyToAddress")
        // Prefix byte 0x41 and 20 address bytes, Base58Check-encoded.
        val to = Base58Check.bytesToBase58(byteArrayOf(0x41) + ByteArray(20) { 7 })
        // The number 4660 is 0x1234, and the timestamp fixes the expiration asserted below.
        val block = """{"blockID":"00","block_header":{"raw_data":{"number":4660,"txTrieRoot":"11","witness_address":"41aa",
            "parentHash":"22","version":28,"timestamp":1700000000000}}}"""
        fun data(extra: String) = JSONObject("""{"fromAddress":"$from","toAddress":"$to","amount":5000,
            "publicKey":"${key.getString("uncompressedKey")}","nowBlock":$block$extra}""")
        val native = Chain.Transaction.parseFrom(Utils.HEX.decode(sign(3, "native", data(""))))
        val trc20 = Chain.Transaction.parseFrom(Utils.HEX.decode(sign(3, "trc20", data(""","contractAddress":"$to""""))))
        for (tx in listOf(native, trc20)) {
            val sig = tx.getSignature(0).toByteArray()
            // The signer is recovered from the SHA-256 of the raw data, using r from bytes 0 to
            // 31, s from bytes 32 to 63, and the recovery byte at 64.
            val signer = Sign.signedMessageHashToKey(Hash.sha256(tx.rawData.toByteArray()),
                Sign.SignatureData(sig[64], sig.copyOfRange(0, 32), sig.copyOfRange(32, 64)))
            // The recovered key's address with the 0x41 prefix must match the wallet's TRON
            // address.
            assertEquals(from, Base58Check.bytesToBase58(byteArrayOf(0x41) + Utils.HEX.decode(Keys.getAddress(signer))))
            // Expiration is the block timestamp plus 36,000,000 ms, ten hours.
            assertEquals(1700000000000 + 36_000_000, tx.rawData.expiration)
            // The reference block bytes are the low two bytes of 4660, which is 0x1234.
            assertEquals(ByteString.copyFrom(byteArrayOf(0x12, 0x34)), tx.rawData.refBlockBytes)
        }
        val transfer = native.rawData.getContract(0).parameter.unpack(Contract.TransferContract::class.java)
        assertEquals(5000L, transfer.amount)
        val trigger = trc20.rawData.getContract(0).parameter.unpack(Contract.TriggerSmartContract::class.java)
        // Only the TRC-20 call sets a fee limit, 100,000,000.
        assertEquals(100_000_000L, trc20.rawData.feeLimit)
        // The same transfer calldata as ERC-20: the recipient's 20 bytes without the 0x41 prefix,
        // padded to 32 bytes, then 5000.
        assertEquals("a9059cbb" + "0".repeat(24) + "07".repeat(20) + "%064x".format(5000), Utils.HEX.encode(trigger.data.toByteArray()))
    }

    @Test
    fun sign_answersOnceWithAnError_whenNoInputIsTheKeysOrTheSignatureIsAnotherKeys() {
        val keys = walletKeys()
        fun message(reply: Any?) = JSONObject((reply as FlutterException).details as String).getJSONObject("error").getString("message")
        // A BTC key with candidates locked by the LTC key's script, so no input belongs to the
        // signing key.
        val foreign = utxoData(keys.getValue(2), "bc1qw508d6qejxtdg4y5r3zarvary0c5xw7kv8f3t4", 1000, 1, p2shScript(keys.getValue(6)), listOf(100_000))
        // The error comes back as FlutterException details holding a JSON-RPC error; here it is
        // Undefined with an empty reason.
        assertEquals("Undefined ()", message(call("sign", """{$auth,"type":2,"transactionType":"native","data":$foreign}""")))
        // The publicKey is the TRON key's, so the signature check against it fails with sign
        // verify fail.
        val eth = JSONObject("""{"nonce":"1","gasPrice":"1","gasLimit":"21000","amount":"1","toAddress":"0x${"ab".repeat(20)}",
            "chainId":5,"publicKey":"${keys.getValue(3).getString("uncompressedKey")}"}""")
        assertEquals("InternalError (sign verify fail)", message(call("sign", """{$auth,"type":1,"evmType":3,"transactionType":"native","data":$eth}""")))
    }

    @Test
    fun settleUtxoTransaction_estimatesEachCoinsFeeAndTheShortfallFee() {
        // Estimating needs no card, so tap is false; the hashes are just each index as 64 hex
        // digits, with a script of 00.
        fun fee(type: Int, to: String, amount: Long, feeRate: Int, values: List<Long>): Any? {
            val utxos = JSONArray(values.mapIndexed { i, v ->
                JSONObject().put("tx_hash", "%064x".format(i)).put("tx_input_n", -1).put("tx_output_n", i).put("value", v)
                    .put("script", "00").put("address", "").put("confirmations", 1)
            })
            val params = JSONObject().put("type", type).put("toAddress", to).put("sendAmount", amount).put("feeRate", feeRate)
                .put("candidateUtxo", utxos)
            // A success yields estimateFee as a Long and an error yields its message, so valid and
            // invalid cases share this helper.
            return when (val reply = call("settle_utxo_transaction", params.toString(), tap = false)) {
                is String -> JSONObject(reply).getJSONObject("result").getLong("estimateFee")
                else -> JSONObject((reply as FlutterException).details as String).getJSONObject("error").getString("message")
            }
        }
        // The 200,000 candidate alone covers 100,000, and the estimate at rate 10 is 1,700.
        assertEquals(1700L, fee(2, "3J98t1WpEZ73CNmQviecrnyiWrnqRhWNLy", 100_000, 10, listOf(200_000, 50_000)))
        // The two candidates total 70,000, short of 100,000, yet an estimate of 2,270 is still
        // returned rather than an error.
        assertEquals(2270L, fee(6, Base58.encodeChecked(50, ByteArray(20)), 100_000, 10, listOf(40_000, 30_000)))
        // The same 243,000 that the DOGE signing test pays for one input at rate 1000.
        assertEquals(243_000L, fee(12, Base58.encodeChecked(0x1e, ByteArray(20)), 2_000_000, 1000, listOf(5_000_000)))
        // An address that does not parse is rejected with InvalidParams.
        assertEquals("InvalidParams (to address invalid)", fee(2, "xyz", 1, 1, listOf(1)))
    }
}
