/*
 * Builds the command that sends a mnemonic together with uxor and ulast over the MACed, encrypted
 * session. The apdu getter joins a 2-byte length, the mnemonic, uxor and ulast. It hands that to
 * CryptoCodec.buildCommand with the session's lastMac and macKey, and writes the returned MAC back
 * into the shared SessionState. It then encrypts the padded plain body with decryptKey. Each read
 * of apdu therefore changes lastMac, so a second read starts from the new value.
 */
package app.apdu

import app.crypto.CryptoCodec
import app.util.ArrayUtils
import app.nfc.card.ByteUtils
import app.nfc.card.CipherHelper
import app.nfc.error.CommandType
import app.nfc.error.NfcErrorCode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/**
 * 钱包助记词
 */
class RecoveryWalletCommand(
    private val mnemonic: ByteArray,
    private val uxor: ByteArray,
    private val ulast: ByteArray,
    private val dependency: SessionState
) : CryptoCodec {
    override val keyInfo: SessionState get() {
        return dependency
    }

    override fun getStatus(status: Short): NfcErrorCode? {
        return when (status) {
            0x6A82.toShort() -> NfcErrorCode.RECOVERY_WALLET_BUILD_FAIL
            0x6985.toShort() -> NfcErrorCode.RECOVERY_WALLET_STATE_ERROR
            0x6982.toShort() -> NfcErrorCode.RECOVERY_WALLET_MAC_ERROR
            else -> null
        }
    }

    override val apdu: ByteArray get() {
        val cmd = StringBuilder()
        // Only the low two bytes of the big-endian size are kept, so a 24-byte mnemonic gives 0018
        // and the field covers sizes 0 to 65535.
        cmd.append(ByteUtils.bytesToHex(ArrayUtils.copyOfRange(ByteUtils.intToBigEndianBytes(mnemonic.size),2,4)))
        cmd.append(ByteUtils.bytesToHex(mnemonic))
        cmd.append(ByteUtils.bytesToHex(uxor))
        cmd.append(ByteUtils.bytesToHex(ulast))


        // The MAC is computed over the unpadded body, while the encrypted copy below uses the
        // block-padded one.
        val macResult = CryptoCodec.buildCommand(ByteUtils.hexToBytes("84760000"), 0x03, ByteUtils.hexToBytes(cmd.toString()), dependency.lastMac, dependency.macKey)
        dependency.lastMac = macResult.mac

        val data = macResult.data

        // 写 data
        val dataPadding = CryptoCodec.padToBlock(ByteUtils.hexToBytes(cmd.toString()))
        val encrypted = CipherHelper.encrypt(dependency.decryptKey, data = dataPadding)

        // Layout: 84 76 00 00, macResult.data, ciphertext, MAC bytes 8..15, then 00 00.
        return ByteUtils.hexToBytes("84760000" + ByteUtils.bytesToHex(data) + ByteUtils.bytesToHex(encrypted) + ByteUtils.bytesToHex(ArrayUtils.copyOfRange(macResult.mac, 8, 16)) + "0000")
    }

    /**
     * Everything except the last two bytes is treated as ciphertext and decrypted with decryptKey.
     * The two trailing bytes are appended unchanged, so callers still find the status word at the
     * end.
     */
    override fun decode(rawData: ByteArray): ByteArray {
        val dataStream = ByteArrayInputStream(rawData)
        val encrypted = ByteArray(rawData.size -2)
        dataStream.read(encrypted,0,encrypted.size)
        val last2 = ByteArray(2)
        dataStream.read(last2,0,2)
        val stream = ByteArrayOutputStream()
        stream.write(CipherHelper.decrypt(dependency.decryptKey, data = encrypted))
        stream.write(last2)
        return stream.toByteArray()
    }

    override fun type(): CommandType {
        return CommandType.RECOVERY_WALLET
    }
}
