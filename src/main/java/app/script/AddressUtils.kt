package app.script

import bitcoin.BitcoinCodec
import bitcoin.TxBuilder
import keys.AddressEntry
import org.bitcoinj.core.Base58
import org.bitcoinj.core.Utils

/**
 * Bitcoin side of [BitcoinCodec]: the same P2SH-P2WPKH scripts and BIP143 hash, with Bitcoin's
 * address forms (P2SH version 5, "bc1").
 */
object AddressUtils {

    @JvmStatic
    fun addressType(address: String): AddressType = when (address[0].toString()) {
        "1" -> AddressType.P2PKH
        "3" -> AddressType.P2SH_P2WPKH
        else -> if (address.startsWith("bc1")) AddressType.P2WPKH else AddressType.UNDEFINED
    }

    @JvmStatic
    fun convertBits(input: ByteArray, offset: Int, length: Int, fromBits: Int, toBits: Int, forward: Boolean): ByteArray =
        BitcoinCodec.convertBits(input, offset, length, fromBits, toBits, forward)

    /** P2SH-P2WPKH address ("3...") of a 33-byte compressed key. */
    @JvmStatic
    fun publicKeyToAddress(pubKey: ByteArray): String = Base58.encodeChecked(5, Utils.HEX.decode(pubKeyHashHex(pubKey)))

    /** Hex of the script hash that a P2SH-P2WPKH output of this key carries. */
    @JvmStatic
    fun pubKeyHashHex(pubKey: ByteArray): String = BitcoinCodec.p2shScriptHash(pubKey)

    /** BIP143 signature hash of input [inputIndex] with [scriptCode] and SIGHASH_ALL. */
    @JvmStatic
    fun buildSighash(settle: TransactionBuilder.BuildResult, inputIndex: Int, scriptCode: ByteArray): ByteArray {
        val plan = TxBuilder.TxPlan(
            settle.txInputs.mapTo(ArrayList()) { TxBuilder.TxInput(it.amount, it.refTxHash, it.refTxIndex, type = it.type) },
            settle.txOutputs.mapTo(ArrayList()) { TxBuilder.TxOutput(it.amount, it.pkScript, it.type) })
        return BitcoinCodec.sighashBip143(plan, inputIndex, scriptCode)
    }

    @JvmStatic
    fun buildWitness(signature: ByteArray, publicKey: AddressEntry): ByteArray =
        BitcoinCodec.buildSignatureScript(signature, publicKey)

    @JvmStatic
    fun buildScriptSig(publicKey: AddressEntry): ByteArray = BitcoinCodec.p2shScript(publicKey)
}
