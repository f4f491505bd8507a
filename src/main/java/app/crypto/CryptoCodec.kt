package app.crypto

import app.apdu.CommandResult
import app.apdu.SessionState
import app.nfc.card.CipherHelper
import app.nfc.error.CommandType
import app.nfc.error.NfcErrorCode
import exceptions.NfcException

/**
 * One card command: apdu builds the APDU to send (reading it may advance the session's MAC chain),
 * decode turns the card's answer into plain data followed by the status word.
 */
interface CryptoCodec {
    val keyInfo: SessionState?
    val apdu: ByteArray

    fun decode(rawData: ByteArray): ByteArray

    fun type(): CommandType

    /** The command's own meaning of a status word other than 9000, or null when it has none. */
    fun getStatus(code: Short): NfcErrorCode?

    companion object {
        /** The public exponent of the CA and card RSA keys, in decimal. */
        const val exponent = "65537"

        /**
         * Lc and MAC of a secure-messaging APDU. type 1 gives a one-byte Lc (short APDU), type 3 a
         * three-byte extended Lc; Lc counts the padded ciphertext of body plus the 8 MAC bytes sent.
         * The MAC is AES-CBC over the padded header, Lc and plain body, chained from lastMac.
         */
        fun buildCommand(header: ByteArray, type: Int, body: ByteArray, lastMac: ByteArray, macKey: ByteArray): CommandResult {
            val lc = (if (body.isEmpty()) 0 else padToBlock(body).size) + 8
            val result = CommandResult()
            result.data = if (type == 3) byteArrayOf(0, (lc shr 8).toByte(), lc.toByte()) else byteArrayOf(lc.toByte())
            val chain = CipherHelper.encrypt(macKey, padToBlock(header + result.data + body), lastMac)
            result.mac = chain.copyOfRange(chain.size - 16, chain.size)
            return result
        }

        /** ISO 7816-4 padding: 0x80, then zeros up to a multiple of 16 bytes. */
        fun padToBlock(data: ByteArray): ByteArray = (data + 0x80.toByte()).copyOf((data.size / 16 + 1) * 16)

        /** Zeros before data up to length bytes, so a raw RSA block stays below the modulus. */
        fun padLeft(length: Int, data: ByteArray): ByteArray = ByteArray(length - data.size) + data

        /** A card-made RSA block ends with its marker byte; anything else means it was not made by the card. */
        fun verifyPadding(marker: Int, data: ByteArray) {
            if (data.isEmpty() || data[data.size - 1] != marker.toByte()) {
                throw NfcException(NfcErrorCode.DATA_VERIFY_FAILED)
            }
        }
    }
}
