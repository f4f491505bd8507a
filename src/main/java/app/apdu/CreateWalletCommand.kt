/*
 * Sends uxor followed by ulast to the card, encrypted under the session decrypt key and
 * MAC-chained under the MAC key. It decrypts the card's reply with the same decrypt key. Both
 * methods rely on the keys and lastMac left in the shared SessionState by earlier commands.
 */
package app.apdu

import app.crypto.CryptoCodec
import app.nfc.card.ByteUtils
import app.nfc.card.CipherHelper
import app.nfc.error.CommandType
import app.nfc.error.NfcErrorCode
import app.util.ArrayUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

class CreateWalletCommand(
    private val uxor: ByteArray,
    private val ulast: ByteArray,
    dependency: SessionState,
) : CryptoCodec {

    override val keyInfo: SessionState = dependency

    /**
     * The MAC covers the header and uxor followed by ulast, chained from lastMac. Storing the new
     * MAC advances the chain, so each read of apdu consumes one link.
     */
    override val apdu: ByteArray
        get() {
            // Both inputs are joined once and serve as the MAC input and, after block padding, as
            // the encrypted body.
            val seedHex = ByteUtils.bytesToHex(uxor) + ByteUtils.bytesToHex(ulast)
            val macResult = CryptoCodec.buildCommand(
                ByteUtils.hexToBytes("847C0000"),
                3,
                ByteUtils.hexToBytes(seedHex),
                keyInfo.lastMac,
                keyInfo.macKey,
            )
            keyInfo.lastMac = macResult.mac
            val paddedSeed = CryptoCodec.padToBlock(ByteUtils.hexToBytes(seedHex))
            val encryptedSeed = CipherHelper.encrypt(key = keyInfo.decryptKey, data = paddedSeed)
            // The frame is the header, macResult.data, the ciphertext, bytes 8..15 of the MAC,
            // then two zero bytes.
            return ByteUtils.hexToBytes(
                "847C0000" + ByteUtils.bytesToHex(macResult.data) + ByteUtils.bytesToHex(encryptedSeed) +
                    ByteUtils.bytesToHex(ArrayUtils.subArray(macResult.mac, 8, 16)) + "0000"
            )
        }

    override fun decode(rawData: ByteArray): ByteArray {
        // A 2-byte reply is only a status word. A reply under 2 bytes makes ByteArray(rawData.size
        // - 2) throw NegativeArraySizeException.
        if (rawData.size == 2) return rawData
        val input = ByteArrayInputStream(rawData)
        val data = ByteArray(rawData.size - 2)
        input.read(data, 0, data.size)
        val statusCode = ByteArray(2).also { input.read(it, 0, it.size) }
        // All bytes but the final status word are decrypted, and the status word is appended
        // unchanged after the plaintext.
        val decrypt = CipherHelper.decrypt(key = keyInfo.decryptKey, data = data)
        val output = ByteArrayOutputStream()
        output.write(decrypt)
        output.write(statusCode)
        return output.toByteArray()
    }

    override fun type(): CommandType = CommandType.CREATE_WALLET

    override fun getStatus(code: Short) = when (code.toInt()) {
        0x6A82 -> NfcErrorCode.CREATE_WALLET_BUILD_FAIL
        0x6985 -> NfcErrorCode.CREATE_WALLET_STATE_ERROR
        0x6982 -> NfcErrorCode.CREATE_WALLET_MAC_ERROR
        else -> null
    }
}
