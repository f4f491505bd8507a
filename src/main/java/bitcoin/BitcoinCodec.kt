package bitcoin

import app.nfc.card.ByteUtils
import app.script.AddressType
import app.script.HashUtil
import exceptions.InvalidPublicKeyException
import keys.AddressEntry
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import org.bouncycastle.jcajce.provider.digest.RIPEMD160
import org.bitcoinj.core.AddressFormatException
import org.bitcoinj.core.Base58
import org.bitcoinj.core.Sha256Hash
import org.bitcoinj.core.Transaction.SigHash
import org.bitcoinj.core.Utils
import org.bitcoinj.core.VarInt

/**
 * Address and script helpers: address classification, bit regrouping,
 * P2SH-P2WPKH redeem scripts and addresses, and BIP143 signature hashing.
 */
object BitcoinCodec {

    /** Classifies an address by its first character, or by a leading "ltc1". */
    @JvmStatic
    fun addressType(address: String): AddressType = when (address[0].toString()) {
        "L" -> AddressType.P2PKH
        "M", "3" -> AddressType.P2SH_P2WPKH
        else -> if (address.indexOf("ltc1") == 0) {
            // Reached only when the first character is not L, M or 3. An empty address has already
            // thrown on address[0].
            AddressType.P2WPKH
        } else {
            AddressType.UNDEFINED
        }
    }

    /**
     * Regroups [length] values of [stbase] bits, read from [input] at [offset],
     * into [stshift]-bit groups. With [forward] the last group is zero-padded;
     * otherwise leftover bits must be fewer than [stbase] and all zero.
     */
    @JvmStatic
    fun convertBits(input: ByteArray, offset: Int, length: Int, stbase: Int, stshift: Int, forward: Boolean): ByteArray {
        val outStream = ByteArrayOutputStream(64)
        // Keeps one output group, e.g. stshift 5 gives 0x1F.
        val stmask = (1 shl stshift) - 1
        val bits = stbase + stshift - 1
        // The accumulator holds at most stshift-1 unconsumed bits plus one new stbase-bit value.
        // For 8-to-5 that is 12 bits (0xFFF), so the Int never overflows.
        val mask = (1 shl bits) - 1
        var acc = 0
        var bitsLeft = 0

        for (i in 0 until length) {
            // Values are read as 0..255, so stbase above 8 lets every byte pass the check below.
            val value = java.lang.Byte.toUnsignedInt(input[offset + i]) and 0xFF
            if ((value ushr stbase) != 0) {
                throw AddressFormatException(String.format("Input value '%X' exceeds '%d' bit size", value, stbase))
            }
            acc = (acc shl stbase or value) and mask
            bitsLeft += stbase
            // Emits every complete group. One 8-bit value into 5-bit groups writes one group and
            // leaves 3 bits.
            while (bitsLeft >= stshift) {
                bitsLeft -= stshift
                outStream.write((acc ushr bitsLeft) and stmask)
            }
        }

        // Leftover bits are 0..stshift-1 here. For 8-to-5 with 3 left, forward shifts them up 2
        // into one final group.
        if (forward) {
            // Pad the last incomplete group with trailing zeros.
            if (bitsLeft > 0) {
                outStream.write((acc shl (stshift - bitsLeft)) and stmask)
            }
        } else {
            // Reject too many leftover bits or nonzero padding bits.
            if (bitsLeft >= stbase || ((acc shl (stshift - bitsLeft)) and stmask) != 0) {
                throw AddressFormatException("Could not convert bits, invalid padding")
            }
        }
        return outStream.toByteArray()
    }

    /** P2SH-P2WPKH redeem script push: 0x16 0x00 0x14 <RIPEMD160(SHA256(pubkey))>. */
    @JvmStatic
    fun p2shScript(publicKey: AddressEntry): ByteArray {
        val sha256 = MessageDigest.getInstance("SHA-256")
        val ripemd = RIPEMD160.Digest()
        val buffer = ByteArray(23)
        // 0x16 pushes the next 22 bytes: witness version 0x00, then 0x14 pushing the 20-byte key
        // hash, so 3 + 20 = 23.
        buffer[0] = 0x16
        buffer[1] = 0x00
        buffer[2] = 0x14
        // compressedKey is hex text and is decoded before hashing.
        val pubKeyHash = ripemd.digest(sha256.digest(ByteUtils.hexToBytes(publicKey.compressedKey)))
        pubKeyHash.copyInto(buffer, 3)
        return buffer
    }

    /** Signature with SIGHASH_ALL appended, followed by the compressed public key, each passed through [HashUtil.hash]. */
    @JvmStatic
    fun buildSignatureScript(signature: ByteArray, publicKey: AddressEntry): ByteArray {
        val outStream = ByteArrayOutputStream()
        outStream.write(signature)
        // ByteArrayOutputStream.write(Int) keeps only the low 8 bits, so the sighash type adds one
        // byte.
        outStream.write(SigHash.ALL.value)
        val streamFinal = ByteArrayOutputStream()
        streamFinal.write(HashUtil.hash(outStream.toByteArray()))
        // The public key is written after the signature.
        streamFinal.write(HashUtil.hash(ByteUtils.hexToBytes(publicKey.compressedKey)))
        return streamFinal.toByteArray()
    }

    /** BIP143 signature hash of input [inputIndex] of [settle], signed with [scriptCode] and SIGHASH_ALL. */
    @JvmStatic
    @Throws(IOException::class)
    fun sighashBip143(settle: TxBuilder.TxPlan, inputIndex: Int, scriptCode: ByteArray): ByteArray {
        val prevouts = ByteArrayOutputStream(256)
        for (input in settle.txInputs) {
            // The txid is turned from display hex into reversed byte order, then followed by its
            // 4-byte little-endian output index.
            prevouts.write(Utils.reverseBytes(input.refTxHash))
            prevouts.write(ByteUtils.intToLittleEndianBytes(input.refTxIndex))
        }
        val hashPrevouts = Sha256Hash.hashTwice(prevouts.toByteArray())

        // Every input uses sequence 0xFFFFFFFF.
        val sequence = ByteArrayOutputStream(256)
        // Writes one sequence per input; the element itself is not used.
        for (ignored in settle.txInputs) {
            sequence.write(byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()))
        }
        val hashSequence = Sha256Hash.hashTwice(sequence.toByteArray())

        val outputs = ByteArrayOutputStream(256)
        for (output in settle.txOutputs) {
            outputs.write(ByteUtils.longToLittleEndianBytes(output.amount))
            // Each output script is prefixed with its length as a VarInt.
            val varInt = VarInt(output.pkScript.size.toLong())
            outputs.write(varInt.encode())
            outputs.write(output.pkScript)
        }
        val hashOutputs = Sha256Hash.hashTwice(outputs.toByteArray())

        val preimage = ByteArrayOutputStream()
        // Transaction version 1, written as 4 bytes little-endian.
        Utils.uint32ToByteStreamLE(1, preimage) // nVersion
        preimage.write(hashPrevouts)
        preimage.write(hashSequence)
        // The outpoint of the input being signed. An inputIndex outside inputs throws.
        preimage.write(Utils.reverseBytes(settle.txInputs[inputIndex].refTxHash))
        preimage.write(ByteUtils.intToLittleEndianBytes(settle.txInputs[inputIndex].refTxIndex))
        val scriptCodeVoc = VarInt(scriptCode.size.toLong())
        preimage.write(scriptCodeVoc.encode())
        preimage.write(scriptCode)
        // BIP143 commits to the spent amount. A wrong value gives a signature that does not
        // verify.
        preimage.write(ByteUtils.longToLittleEndianBytes(settle.txInputs[inputIndex].amount)) // 8-byte LE
        preimage.write(byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte())) // nSequence
        preimage.write(hashOutputs)
        preimage.write(ByteUtils.intToLittleEndianBytes(0)) // nLockTime
        // The sighash type takes 4 bytes here, not the single byte appended to the signature.
        preimage.write(ByteUtils.intToLittleEndianBytes(SigHash.ALL.value))

        val digest = Sha256Hash.twiceOf(preimage.toByteArray())
        return digest.bytes
    }

    /** Base58Check P2SH-P2WPKH address ("M...") with version byte 50. */
    @JvmStatic
    @Throws(InvalidPublicKeyException::class, NoSuchAlgorithmException::class)
    fun p2shAddress(pubKey: ByteArray): String {
        // Only 33-byte compressed keys are accepted.
        if (pubKey.size != 33) {
            throw InvalidPublicKeyException()
        }
        val sha256 = MessageDigest.getInstance("SHA-256")
        val ripemd = RIPEMD160.Digest()
        // Witness program 0x00 0x14 plus a 20-byte key hash makes 22 bytes.
        val keyHash = ByteArray(22)
        keyHash[0] = 0x00
        keyHash[1] = 0x14
        val pubKeyHash = ripemd.digest(sha256.digest(pubKey))
        pubKeyHash.copyInto(keyHash, 2)
        // digest() resets both engines, so they are reused to hash the redeem script.
        val hash = ripemd.digest(sha256.digest(keyHash))
        // Version byte 50 comes first, then Base58Check encoding of the 20-byte script hash.
        return Base58.encodeChecked(50, hash)
    }

    /** Hex of RIPEMD160(SHA256()) of the witness program 0x0014 <RIPEMD160(SHA256(pubKey))>. */
    @JvmStatic
    @Throws(InvalidPublicKeyException::class, NoSuchAlgorithmException::class)
    fun segwitAddress(pubKey: ByteArray): String {
        if (pubKey.size != 33) {
            throw InvalidPublicKeyException()
        }
        val sha256 = MessageDigest.getInstance("SHA-256")
        val ripemd = RIPEMD160.Digest()
        val address = ByteArray(22)
        address[0] = 0x00
        address[1] = 0x14
        val pubKeyHash = ripemd.digest(sha256.digest(pubKey))
        pubKeyHash.copyInto(address, 2)
        // The result is hex of the 20-byte hash, not an encoded address.
        val publicKey = ripemd.digest(sha256.digest(address))
        return ByteUtils.bytesToHex(publicKey)
    }
}
