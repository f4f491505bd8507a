/*
 * Builds the password-check command from the user's password and the session state set up earlier.
 * The apdu getter first rejects bad passwords. It then writes a length byte, the password bytes
 * and the session's hostData, and pads that with padLeft(0xB0). It encrypts the result with an RSA
 * cipher made from sessionKey and puts it between a fixed header and a trailing 00. decode passes
 * the reply through unchanged, and getStatus maps four status words to password errors.
 */
package app.apdu

import app.crypto.CryptoCodec
import app.crypto.PasswordRules
import app.nfc.card.ByteUtils
import app.nfc.card.RsaCipher
import app.nfc.error.CommandType
import app.nfc.error.NfcErrorCode
import exceptions.NfcException
import java.io.ByteArrayOutputStream

/**
 * 密码校验
 */
class PasswordCommand(
    private val userKey: String,
    private val prevDependency: SessionState
) : CryptoCodec {
    override val keyInfo: SessionState get() {
        return prevDependency
    }

    override fun getStatus(status: Short): NfcErrorCode? {
        return when (status) {
            0x6A82.toShort() -> NfcErrorCode.PASSWORD_BUILD_FAIL
            0x6A80.toShort() -> NfcErrorCode.PASSWORD_FORMAT_FAIL
            0x6982.toShort() -> NfcErrorCode.PASSWORD_AUTH_FAIL
            0x6985.toShort() -> NfcErrorCode.PASSWORD_STATE_ERROR
            else -> null
        }
    }

    override val apdu: ByteArray get() {
        // The length check counts characters rather than UTF-8 bytes, so a 16-character password
        // with multibyte characters passes here.
        if (userKey.isBlank() || userKey.length < 8 || userKey.length > 16) {
            throw NfcException(NfcErrorCode.PASSWORD_FORMAT_FAIL)
        }
        //判断密码强度
        if (!PasswordRules.isValid(userKey)) {
            throw NfcException(NfcErrorCode.PASSWORD_FORMAT_FAIL)
        }
        val passwordBytes = userKey.toByteArray(Charsets.UTF_8)
        // compute password data length & build plain data
        val plain = ByteUtils.hexToBytes(ByteUtils.bytesToHex(byteArrayOf(passwordBytes.size.toByte())) + ByteUtils.bytesToHex(userKey.toByteArray(Charsets.UTF_8)) + ByteUtils.bytesToHex(prevDependency.hostData))
        val padded = CryptoCodec.padLeft(0xB0, plain)
        val rsa = RsaCipher.createEncryptCipher(prevDependency.sessionKey)
        val encrypted = rsa.doFinal(padded)
        val passwordApdu = ByteArrayOutputStream().apply {
            // The last header byte, B0, is the same 0xB0 that is passed to padLeft above.
            write(ByteUtils.hexToBytes("80620000B0"))
            write(ByteUtils.hexToBytes(ByteUtils.bytesToHex(encrypted)))
            write(ByteUtils.hexToBytes("00"))
        }.toByteArray()
        return passwordApdu

    }

    override fun decode(rawData: ByteArray): ByteArray {
        return rawData
    }

    override fun type(): CommandType {
        return CommandType.PASSWORD
    }
}
