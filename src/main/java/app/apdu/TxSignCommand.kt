/*
 * Builds the signing command for a message hash at an address index and decrypts the card's reply.
 * The apdu getter assembles the address index, the current time in seconds, the hash length and
 * the hash. It MACs them through CryptoCodec.buildCommand with mode 0x01 and lastMac. It stores
 * both the new MAC and the hash in the shared SessionState, then encrypts the padded body with
 * decryptKey. Unlike the mnemonic and range commands, it ends with a single 00 byte.
 */
package app.apdu

import app.crypto.CryptoCodec
import app.util.ArrayUtils
import app.nfc.card.ByteUtils
import app.nfc.card.CipherHelper
import app.nfc.error.CommandType
import app.nfc.error.NfcErrorCode
import java.io.ByteArrayOutputStream
import java.math.BigInteger

/**
 * 钱包签名
 */
class TxSignCommand(
    private val hashMessage: ByteArray,
    private val hashType: Byte,
    private val addressIndex: Int,
    private val change: Boolean,
    private val dependency: SessionState
) : CryptoCodec {
    override val keyInfo: SessionState get() {
        return dependency
    }

    override fun getStatus(status: Short): NfcErrorCode? {
        return when (status) {
            0x6982.toShort() -> NfcErrorCode.TX_SIGN_AUTH_FAIL
            0x6985.toShort() -> NfcErrorCode.TX_SIGN_STATE_ERROR
            0x6A83.toShort() -> NfcErrorCode.TX_SIGN_NO_WALLET
            else -> null
        }
    }

    override val apdu: ByteArray get() {
        // Header is 84 6A, then hashType, then 01 for a change key or 00 otherwise.
        val p1 = if (change) String.format("%02X", 0x01) else String.format("%02X", 0x00)
        // A negative hashType still prints as two digits, for example -1 gives FF, because
        // Formatter writes Byte values in hex as unsigned.
        val p2 = String.format("%02X", hashType)
        val header = "846A$p2$p1"
        val timestamp =System.currentTimeMillis() / 1000
        // BigInteger.toByteArray gives minimal two's-complement bytes. A positive value below 2^31
        // therefore takes at most 4 bytes, and at 2^31 a sign byte makes it 5. The bytes are then
        // reversed to little-endian, so the body length varies with the timestamp.
        val txDate = BigInteger.valueOf(timestamp).toByteArray().apply { ArrayUtils.reverse(this) }

        // The address index is sent as all 4 big-endian bytes, but the hash length only as its low 2
        // bytes.
        val seq = ByteUtils.intToBigEndianBytes(addressIndex)
        val hashMessageLen = ArrayUtils.copyOfRange(ByteUtils.intToBigEndianBytes( hashMessage.size),2,4)
        // build body = seq + timestamp(little-endian) + hashMsgLen(2) + hashMsg(hashMsgLen)
        val body = ByteUtils.hexToBytes(ByteUtils.bytesToHex(seq)+ByteUtils.bytesToHex(txDate)+ ByteUtils.bytesToHex(hashMessageLen)+ ByteUtils.bytesToHex(hashMessage))
        val macResult =
            CryptoCodec.buildCommand(ByteUtils.hexToBytes(header), 0x01, body, dependency.lastMac, dependency.macKey)
        dependency.lastMac = macResult.mac
        // finalData is overwritten with the hash on every read of apdu, alongside lastMac.
        dependency.finalData = hashMessage

        val bodyEncrypted =
            CryptoCodec.padToBlock(body).let { CipherHelper.encrypt(dependency.decryptKey, data = it) }

        val apduStream = ByteArrayOutputStream().apply {
            write(
                ByteUtils.hexToBytes(

                    header +
                            ByteUtils.bytesToHex(macResult.data) + ByteUtils.bytesToHex(bodyEncrypted) + ByteUtils.bytesToHex(ArrayUtils.copyOfRange(macResult.mac, 8, 16)) + "00"

                )
            )
        }.toByteArray()

        return apduStream
    }

    override fun decode(rawData: ByteArray): ByteArray {
        // Replies of two bytes or fewer carry only the status word, so they skip decryption.
        if (rawData.size <= 2) return rawData
        // The ciphertext is everything except the last two bytes, which are copied separately and
        // appended after the plaintext.
        val cipher = ArrayUtils.copyOfRange(rawData, 0, rawData.size - 2)
        val trailing = byteArrayOf(rawData[rawData.size - 2], rawData[rawData.size - 1])
        val decrypted = CipherHelper.decrypt(dependency.decryptKey, data = cipher)
        val resultStream = ByteArrayOutputStream().apply {
            write(decrypted)
            write(trailing)
        }
        return resultStream.toByteArray()
    }

    override fun type(): CommandType {
        return CommandType.TX_SIGN
    }
}
