/*
 * Builds the BUILD_SK command from the PIN, fresh random key material, and the session key and
 * host data already in the shared SessionState. It then turns the card's reply into the MAC key
 * and decrypt key. The apdu getter and decode share secretKey and nonce through keyInfo, so decode
 * must handle the reply to the latest read of apdu.
 */
package app.apdu

import app.crypto.CryptoCodec
import app.nfc.card.ByteUtils
import app.nfc.card.RsaCipher
import app.nfc.card.CipherHelper
import app.nfc.error.CommandType
import app.nfc.error.NfcErrorCode
import app.util.ArrayUtils
import java.io.ByteArrayInputStream
import java.security.SecureRandom

/**
 * BUILD_SK: sends the user key together with a random secret key and nonce,
 * padded to 176 bytes and RSA-encrypted with the card's session key; decodes
 * the card's response and derives the decrypt key and MAC key from it.
 */
class BuildSkCommand(
    private val userKey: String,
    prevDependency: SessionState,
) : CryptoCodec {

    override val keyInfo: SessionState = prevDependency

    override val apdu: ByteArray
        get() {
            // Each read of apdu draws a new 16-byte key and 8-byte nonce and overwrites the stored
            // ones.
            val secretKey = ByteArray(16)
            val nonce = ByteArray(8)
            SecureRandom().apply { nextBytes(secretKey); nextBytes(nonce) }
            keyInfo.secretKey = secretKey
            keyInfo.nonce = nonce
            val ePinBytes = userKey.toByteArray(Charsets.UTF_8)
            // The length is one byte. Example: a 6-byte PIN and 8 bytes of hostData give
            // 1+6+16+8+8 = 39 bytes before left padding to 176.
            val pinLen = byteArrayOf(ePinBytes.size.toByte())
            val payload = pinLen + ePinBytes + secretKey + keyInfo.hostData + nonce
            val paddedPayload = CryptoCodec.padLeft(176, payload)
            val encrypted = RsaCipher.createEncryptCipher(keyInfo.sessionKey).doFinal(paddedPayload)
            return ByteUtils.hexToBytes("80640000B0" + ByteUtils.bytesToHex(encrypted) + "00")
        }

    override fun decode(rawData: ByteArray): ByteArray {
        // Replies of two bytes or fewer carry only a status word and are returned unchanged.
        if (rawData.size <= 2) return rawData
        val input = ByteArrayInputStream(rawData)
        val cardNonce = ByteArray(8)
        input.read(cardNonce, 0, cardNonce.size)

        // The host nonce followed by the card nonce, decrypted under the secret key sent in the
        // command, gives the key for the 32-byte block.
        val nonceSeed = keyInfo.nonce + cardNonce
        val decryptKeySeed = CipherHelper.decrypt(key = keyInfo.secretKey, data = nonceSeed)

        val encryptedBlock = ByteArray(32)
        input.read(encryptedBlock, 0, encryptedBlock.size)
        val decryptedBlock =
            CipherHelper.decrypt(key = decryptKeySeed, data = encryptedBlock)

        // Bytes 0..15 of that block become the MAC key, and byte 16 is returned again as a
        // separate flag byte.
        val flag = ArrayUtils.subArray(decryptedBlock, 16, 17)
        keyInfo.decryptKey = decryptKeySeed
        keyInfo.cardNonce = cardNonce
        keyInfo.macKey = ArrayUtils.subArray(decryptedBlock, 0, 16)

        return ByteUtils.hexToBytes(
            ByteUtils.bytesToHex(cardNonce) + ByteUtils.bytesToHex(decryptedBlock) + ByteUtils.bytesToHex(flag) +
                ByteUtils.bytesToHex(byteArrayOf(input.read().toByte(), input.read().toByte()))
        )
    }

    override fun type(): CommandType = CommandType.BUILD_SK

    override fun getStatus(code: Short): NfcErrorCode? = when (code.toInt()) {
        0x6982 -> NfcErrorCode.BUILD_SK_AUTH_FAIL
        0x6984 -> NfcErrorCode.BUILD_SK_PIN_LIMITED_ERROR
        0x6985 -> NfcErrorCode.BUILD_SK_STATE_ERROR
        0x6A80 -> NfcErrorCode.BUILD_SK_EPIN_CERT_RAND_FAIL
        0x6A82 -> NfcErrorCode.BUILD_SK_NO_INIT_PASSWORD
        else -> null
    }
}
