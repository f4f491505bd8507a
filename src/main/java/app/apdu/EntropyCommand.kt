/*
 * Asks the card for random bytes with a MAC-chained command that has no body. It then decrypts the
 * reply with the session decrypt key and strips the block padding. The lastMac, macKey and
 * decryptKey all come from the shared SessionState.
 */
package app.apdu

import app.crypto.CryptoCodec
import app.nfc.card.ByteUtils
import app.nfc.card.CipherHelper
import app.nfc.error.CommandType
import app.nfc.error.NfcErrorCode
import app.util.ArrayUtils
import java.io.ByteArrayInputStream

class EntropyCommand(
    private val length: Int,
    dependency: SessionState,
) : CryptoCodec {

    override val keyInfo: SessionState = dependency

    override val apdu: ByteArray
        get() {
            // Only a length of exactly 256 sets P1 to 01; every other value, including invalid
            // ones, sends 00.
            val p1 = if (length == 256) "01" else "00"
            val header = "847A$p1" + "00"
            // Updating lastMac advances the MAC chain, so each read of apdu consumes one link.
            val macResult = CryptoCodec.buildCommand(
                ByteUtils.hexToBytes(header), 1, ByteArray(0), keyInfo.lastMac, keyInfo.macKey,
            )
            keyInfo.lastMac = macResult.mac
            return ByteUtils.hexToBytes(
                header + ByteUtils.bytesToHex(macResult.data) +
                    ByteUtils.bytesToHex(ArrayUtils.subArray(macResult.mac, 8, 16)) + "00"
            )
        }

    override fun decode(rawData: ByteArray): ByteArray {
        val input = ByteArrayInputStream(ArrayUtils.subArray(rawData, 0, rawData.size - 2))
        // Everything before the trailing 2-byte status word is decrypted.
        val data = ByteArray(rawData.size - 2)
        input.read(data, 0, data.size)
        val decodeData = CipherHelper.decrypt(key = keyInfo.decryptKey, data = data)

        // Strip the padding: the last 0x80 byte and the zeros after it. Without it the whole
        // block is kept; a data byte equal to 0x80 stays.
        val last = decodeData.indexOfLast { it != 0.toByte() }
        // Example: a decrypted block ending 3A 7F 80 00 00 finds last at the 80 and keeps up to
        // 7F. One ending 3A 7F 00 keeps all bytes, the trailing zero included. An all-zero block
        // gives last = -1 and is kept whole.
        val index = if (last >= 0 && decodeData[last] == 0x80.toByte()) last else decodeData.size
        val entropy = ArrayUtils.subArray(decodeData, 0, index)
        val statusCode = byteArrayOf(rawData[rawData.size - 2], rawData[rawData.size - 1])
        return ByteUtils.hexToBytes(ByteUtils.bytesToHex(entropy) + ByteUtils.bytesToHex(statusCode))
    }

    override fun type(): CommandType = CommandType.GENERATE_MP

    override fun getStatus(code: Short) = when (code.toInt()) {
        0x6A82 -> NfcErrorCode.ENTROPY_FAIL
        0x6985 -> NfcErrorCode.ENTROPY_STATE_ERROR
        0x6982 -> NfcErrorCode.ENTROPY_MAC_ERROR
        else -> null
    }
}
