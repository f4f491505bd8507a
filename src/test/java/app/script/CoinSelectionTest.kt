/*
 * Checks the wallet's coin selection and address derivation against one fixed key. Each test fills
 * a TransactionBuilder or TxBuilder with UTXOs whose locking scripts pay that key, adds one
 * payment, runs the selection at a fee rate and then builds the plan. Selection must therefore run
 * before build, and a later selection replaces the earlier one. The address test derives every
 * coin type from an AddressEntry holding both key encodings. It compares each result with what
 * bitcoinj, web3j and the TRON library compute for the same key.
 */
package app.script

import app.wallet2.AddressUtil
import errors.InsufficientFundsException
import keys.AddressEntry
import keys.CoinType
import org.bitcoinj.core.ECKey
import org.bitcoinj.core.LegacyAddress
import org.bitcoinj.core.Utils
import org.bitcoinj.params.MainNetParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.tron.trident.utils.Base58Check
import org.web3j.crypto.Keys
import java.math.BigInteger

/** Coin selection rules the sign and fee jobs rest on (largest first, exact match, skipped UTXOs), and key addresses. */
class CoinSelectionTest {
    /**
     * A fixed private key, so pkh, scriptHash and every expected address are the same on each run.
     */
    private val key = ECKey.fromPrivate(BigInteger.valueOf(0x5eed))
    /**
     * Holds the key in compressed and uncompressed hex; both build(entry) and deriveAddress read
     * it.
     */
    private val entry = AddressEntry().apply {
        compressedKey = key.pubKey.toHex()
        uncompressedKey = key.decompress().pubKey.toHex()
    }
    private val pkh = key.pubKeyHash.toHex()
    /**
     * HASH160 of the key's segwit v0 program: the script hash that the BTC UTXOs and change are
     * locked to, and that the address test checks as a P2SH address.
     */
    private val scriptHash = Utils.sha256hash160(Utils.HEX.decode("0014$pkh")).toHex()

    private fun ByteArray.toHex() = Utils.HEX.encode(this)

    /**
     * address carries a hex locking script rather than an address; txId is n written as 64 hex
     * digits, so each UTXO in a list is distinct.
     */
    private fun btcUtxo(amount: Long, n: Int) = Utxo().apply {
        this.amount = amount; txId = "%064x".format(n); height = n; address = "a914${scriptHash}87"
    }

    private fun dogeUtxo(amount: Long, n: Int) = Utxo().apply {
        this.amount = amount; txId = "%064x".format(n); height = n; address = "76a914${pkh}88ac"
    }

    @Test
    fun btcTakesLargestFirstAndPaysChangeToTheKey() {
        val builder = TransactionBuilder()
        listOf(50_000L, 200_000L, 30_000L).forEachIndexed { i, a -> builder.addUtxo(btcUtxo(a, i)) }
        val to = AddressUtils.publicKeyToAddress(key.pubKey)
        builder.addP2shOutput(to, 100_000)
        // two outputs: (65*4 + 2*35*4 + 32 + 2 + 108) / 4 = 170 vbytes at 10 sat
        assertEquals(1700L, builder.selectCoins(10))
        val plan = builder.build(entry)
        // Largest first: 200_000 alone covers 100_000 plus the 1700 fee, so the 50_000 and 30_000
        // UTXOs stay unspent.
        assertEquals(listOf(200_000L), plan.txInputs.map { it.amount })
        // Change is 200_000 - 100_000 - 1700 = 98_300, paid as the second output back to the key's
        // script hash.
        assertEquals(listOf(100_000L, 98_300L), plan.txOutputs.map { it.amount })
        assertEquals("a914${scriptHash}87", plan.txOutputs[1].pkScript.toHex())
    }

    @Test
    fun exactMatchKeepsOneOutputAndShortfallCarriesTheLastFee() {
        // one output: 542 / 4 = 135 vbytes at 10 sat
        val exact = TransactionBuilder()
        exact.addUtxo(btcUtxo(101_350, 0))
        exact.addP2wpkhOutput(org.bitcoinj.core.SegwitAddress.fromKey(MainNetParams.get(), key).toBech32(), 100_000)
        // 101_350 - 100_000 leaves exactly the 1350 one-output fee, so no change output is added
        // and only the payment's P2WPKH script remains.
        assertEquals(1350L, exact.selectCoins(10))
        assertEquals(listOf("0014$pkh"), exact.build(entry).txOutputs.map { it.pkScript.toHex() })

        // DOGE never spends UTXOs of 1,000,000 or less, so nothing was tried and the fee is 0
        val poor = app.wallet2.TxBuilder(1000)
        poor.addUtxo(dogeUtxo(1_000_000, 0))
        poor.addOutput(AddressUtil.toAddress(key.pubKey), 10)
        // runCatching keeps the exception; if selectUtxos returned normally instead, the cast of
        // null fails and so does the test.
        assertEquals(0L, (runCatching { poor.selectUtxos() }.exceptionOrNull() as InsufficientFundsException).fee)
    }

    @Test
    fun addressesOfAKeyMatchTheLibraries() {
        val params = MainNetParams.get()
        fun of(type: CoinType) = AddressEntry().apply {
            coinType = type; compressedKey = entry.compressedKey; uncompressedKey = entry.uncompressedKey
        }.deriveAddress()
        assertEquals(LegacyAddress.fromScriptHash(params, Utils.HEX.decode(scriptHash)).toString(), of(CoinType.BTC))
        assertEquals("32$scriptHash", org.bitcoinj.core.Base58.decodeChecked(of(CoinType.LTC)).toHex())
        assertEquals("1e$pkh", org.bitcoinj.core.Base58.decodeChecked(of(CoinType.DOGE)).toHex())
        // Drops the leading prefix byte of the uncompressed point, leaving the 64 coordinate bytes
        // that web3j hashes into the Ethereum address.
        val ethAddress = Keys.getAddress(BigInteger(1, key.decompress().pubKey.copyOfRange(1, 65)))
        assertEquals("0x$ethAddress", of(CoinType.ETH))
        assertTrue(of(CoinType.TRON).startsWith("T"))
        // The TRON address decodes to the same 20 bytes as the Ethereum address, behind a one-byte
        // prefix.
        assertEquals("41$ethAddress", Base58Check.base58ToBytes(of(CoinType.TRON)).toHex())
    }

    @Test
    fun btcSelectingAgainWithAnExactMatchDropsTheEarlierChange() {
        val builder = TransactionBuilder()
        builder.addUtxo(btcUtxo(101_350, 0))
        builder.addP2shOutput(AddressUtils.publicKeyToAddress(key.pubKey), 100_000)
        // at 1 sat the leftover pays a change output (170); at 10 sat the one-output fee (1350) matches exactly
        assertEquals(170L, builder.selectCoins(1))
        assertEquals(1350L, builder.selectCoins(10))
        // Only the payment remains after the second selection, so the change planned at 1 sat is
        // not kept.
        assertEquals(listOf(100_000L), builder.build(entry).txOutputs.map { it.amount })
    }
}
