/*
 * Builds a MAC-chained, encrypted command whose body is chosen from the coin path, the algorithm
 * type and capVer. It decrypts the card's reply with the session decrypt key. The MAC chain and
 * both keys come from the shared SessionState.
 */
package app.apdu

import app.crypto.CryptoCodec
import app.nfc.card.ByteUtils
import app.nfc.card.CipherHelper
import app.nfc.model.AlgType
import app.nfc.model.CoinPath
import app.nfc.error.CommandType
import app.nfc.error.NfcErrorCode
import app.util.ArrayUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

class NewBlockchainCommand(
    dependency: SessionState,
    private val coinPath: CoinPath,
    private val algType: AlgType,
    private val capVer: ByteArray,
) : CryptoCodec {

    override val keyInfo: SessionState = dependency

    override val apdu: ByteArray
        get() {
            val header = ByteArrayOutputStream().apply {
                write(ByteUtils.hexToBytes("847E"))
                write(0x00)
                write(0x00)
            }
            val body = ByteArrayOutputStream().apply {
                // Only DOGE adds path bytes (00 00 00 03), and only L6 and L4 add an algorithm
                // byte. Other values add nothing at this step, so the body can be empty.
                when (coinPath) { CoinPath.DOGE -> { write(0x0); write(0x0); write(0x0); write(0x3) } else -> {} }
                when (algType) { AlgType.L6 -> write(0x6); AlgType.L4 -> write(0x4); else -> {} }
                // capVer must hold at least two bytes, or this throws
                // ArrayIndexOutOfBoundsException. Version 01 02 with DOGE also appends 0x2C as
                // written by intToBigEndianBytes. Example: DOGE, L6 and capVer 01 02 give 00 00 00
                // 03 06 followed by those bytes.
                if (capVer[0] == 0x01.toByte() && capVer[1] == 0x02.toByte()) {
                    when (coinPath) {
                        CoinPath.DOGE -> write(ByteUtils.intToBigEndianBytes(0x2C))
                        else -> {}
                    }
                }
            }
            val headerBytes = header.toByteArray()
            val bodyBytes = body.toByteArray()
            // The MAC covers the header and the plain body, not the ciphertext.
            val macResult = CryptoCodec.buildCommand(
                headerBytes, 1, bodyBytes, keyInfo.lastMac, keyInfo.macKey,
            )
            // Storing the MAC advances the chain, so reading apdu twice desynchronises later
            // commands.
            keyInfo.lastMac = macResult.mac

            // The same body bytes are block padded and encrypted under the decrypt key. The frame
            // is the header, macResult.data, the ciphertext, MAC bytes 8..15 and one zero byte.
            val paddedBody = CryptoCodec.padToBlock(body.toByteArray())
            val encryptedBody = CipherHelper.encrypt(key = keyInfo.decryptKey, data = paddedBody)
            val out = ByteArrayOutputStream().apply {
                write(header.toByteArray())
                write(macResult.data)
                write(encryptedBody)
                write(ArrayUtils.subArray(macResult.mac, 8, 16))
                write(0x00)
            }
            return out.toByteArray()
        }

    override fun decode(rawData: ByteArray): ByteArray {
        // Replies of two bytes or fewer carry only a status word and are returned unchanged.
        // Longer ones have all but the last two bytes decrypted, and those two bytes are appended
        // after the plaintext.
        if (rawData.size <= 2) return rawData
        val input = ByteArrayInputStream(rawData)
        val data = ByteArray(rawData.size - 2)
        input.read(data, 0, data.size)
        val tail = ByteArray(2).also { input.read(it, 0, it.size) }
        val decrypt = CipherHelper.decrypt(key = keyInfo.decryptKey, data = data)
        val out = ByteArrayOutputStream().apply {
            write(decrypt)
            write(tail)
        }
        return out.toByteArray()
    }

    override fun type(): CommandType = CommandType.NEW_BLOCKCHAIN

    override fun getStatus(code: Short) = when (code.toInt()) {
        0x6A80 -> NfcErrorCode.NEW_BLOCKCHAIN_ALG_ERROR
        0x6982 -> NfcErrorCode.NEW_BLOCKCHAIN_AUTH_ERROR
        0x6A81 -> NfcErrorCode.NEW_BLOCKCHAIN_CMD_NO_SUPPORT
        0x6A82 -> NfcErrorCode.NEW_BLOCKCHAIN_CREATE_FAIL
        0x6A83 -> NfcErrorCode.NEW_BLOCKCHAIN_NO_WALLET
        0x6A84 -> NfcErrorCode.NEW_BLOCKCHAIN_WALLET_LIMITED
        0x6985 -> NfcErrorCode.NEW_BLOCKCHAIN_STATE_ERROR
        else -> null
    }
}
