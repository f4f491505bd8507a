/*
 * Builds the pieces of a pay-to-public-key-hash spend: the double SHA-256 digest one input of a
 * TxBuilder.SettleTx signs under SIGHASH_ALL, the unlocking script made from that signature and a
 * compressed key, and a key's Base58Check address or hex hash160. buildSighash works on a copy, so
 * the passed SettleTx stays unchanged and can be hashed again for each input index.
 */
package app.wallet2

import app.nfc.card.bytesToHex
import app.nfc.card.hexToBytes
import app.nfc.card.toLittleEndianBytes
import app.script.AddressType
import app.script.ScriptPush
import keys.AddressEntry
import org.bitcoinj.core.Base58
import org.bitcoinj.core.Sha256Hash
import org.bitcoinj.core.Transaction.SigHash
import org.bitcoinj.core.VarInt
import org.bouncycastle.jcajce.provider.digest.RIPEMD160
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object AddressUtil {

    @JvmStatic
    fun buildScriptSig(signature: ByteArray, publicKey: AddressEntry): ByteArray {
        val sigOs = ByteArrayOutputStream()

        // The sighash type byte follows the signature; write(Int) keeps only the low byte of
        // SigHash.ALL.value.
        sigOs.write(signature)
        sigOs.write(SigHash.ALL.value)

        val script = ByteArrayOutputStream().apply {
            // The signature push comes before the public key push, the order a P2PKH output script
            // consumes them.
            write(ScriptPush.pushData(sigOs.toByteArray()))
            write(ScriptPush.pushData(publicKey.compressedKey.hexToBytes()))
        }

        return script.toByteArray()
    }

    @JvmStatic
    fun buildSighash(settle: TxBuilder.SettleTx, signIndex: Int): ByteArray {
        // Inputs are rebuilt as new objects, so reassigning signatureScript below never touches
        // the caller's SettleTx.
        val dupTx = settle.copy()

        // clean all input script
        for (input in dupTx.txInputs) {
            input.signatureScript = byteArrayOf()
        }

        // Only the input being signed carries its referenced output script; a signIndex outside
        // txInputs throws IndexOutOfBoundsException.
        dupTx.txInputs[signIndex].let {
            it.signatureScript = it.refPkScript
        }

        val preimage = ByteArrayOutputStream().apply {
            write(1.toLittleEndianBytes())
            write(VarInt(dupTx.txInputs.size.toLong()).encode())

            for (input in dupTx.txInputs) {
                write(input.serialize())
            }

            write(VarInt(dupTx.txOutputs.size.toLong()).encode())
            for (output in dupTx.txOutputs) {
                write(output.serialize())
            }

            write(0.toLittleEndianBytes())
            // Unlike serializeTx, the preimage ends with the sighash type after the locktime.
            write(SigHash.ALL.value.toLittleEndianBytes())
        }

        return Sha256Hash.twiceOf(preimage.toByteArray()).bytes
    }

    @JvmStatic
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun toAddress(pubKey: ByteArray): String {
        // MessageDigest resets after each digest call, so one instance serves the key hash and
        // both checksum rounds.
        val digest = MessageDigest.getInstance("SHA-256")

        // ripemd160(sha256(pubkey))
        val pubKeyHash = RIPEMD160.Digest().digest(
            digest.digest(
                pubKey
            )
        )

        val preOutput = ByteArrayOutputStream().apply {
            // A fixed version byte plus the 20-byte hash gives the 21-byte payload the checksum
            // covers; the encoded result holds 25 bytes.
            write(0x1e)
            write(pubKeyHash)
        }

        // SHA256(SHA256(payload))
        val checksum = digest.digest(
            digest.digest(
                preOutput.toByteArray()
            )
        )

        // 只取前4个字节
        val targetCheckSum = checksum.copyOfRange(0, 4)

        val finalOutput = ByteArrayOutputStream().apply {
            write(preOutput.toByteArray())
            write(targetCheckSum)
        }

        return Base58.encode(
            finalOutput.toByteArray()
        )

    }

    @JvmStatic
    fun pubKeyHashHex(pubKey: ByteArray): String {
        // Compute SHA256 hash of the public key
        val sha256Hash = MessageDigest.getInstance("SHA-256").digest(pubKey)

        // Compute RIPEMD-160 hash of the SHA256 hash
        val hash160 = RIPEMD160.Digest().digest(sha256Hash)

        // Convert hash160 to hex string
        return hash160.bytesToHex()
    }

    /**
     * Only the first character is checked, so an empty string throws
     * StringIndexOutOfBoundsException and any unlisted character maps to UNDEFINED.
     */
    @JvmStatic
    fun addressType(address: String) = when (address[0].toString()) {
        "D", "m", "n" -> AddressType.P2PKH
        "2", "3" -> AddressType.P2SH_P2WPKH
        else -> AddressType.UNDEFINED
    }

}
