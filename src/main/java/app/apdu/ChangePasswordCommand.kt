package app.apdu

import app.crypto.CryptoCodec
import app.nfc.card.ByteUtils
import app.nfc.card.RsaCipher
import app.nfc.error.CommandType
import app.nfc.error.NfcErrorCode

/**
 * Resets the card's PIN: the card forgets its PIN and wallet. It needs no PIN; the card's host data,
 * RSA-encrypted with its session key, proves the command belongs to the certificate just read.
 */
class ChangePasswordCommand(private val dependency: SessionState) : CryptoCodec {
    override val keyInfo: SessionState get() = dependency

    override val apdu: ByteArray
        get() {
            val padded = CryptoCodec.padLeft(0xB0, dependency.hostData)
            val encrypted = RsaCipher.createEncryptCipher(dependency.sessionKey).doFinal(padded)
            return ByteUtils.hexToBytes("80680000B0" + ByteUtils.bytesToHex(encrypted) + "00")
        }

    /** The answer is a bare status word. */
    override fun decode(rawData: ByteArray): ByteArray = rawData

    override fun type(): CommandType = CommandType.CHANGE_PASSWORD

    override fun getStatus(code: Short): NfcErrorCode? = when (code.toInt()) {
        0x6982 -> NfcErrorCode.CHANGE_PASSWORD_AUTH_FAIL
        0x6985 -> NfcErrorCode.CHANGE_PASSWORD_STATE_ERROR
        0x6A80 -> NfcErrorCode.CHANGE_PASSWORD_MODIFIED_FAIL
        0x6A82 -> NfcErrorCode.CHANGE_PASSWORD_NOT_INIT
        else -> null
    }
}
