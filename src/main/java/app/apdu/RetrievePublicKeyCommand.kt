/*
 * Builds a MACed, encrypted command carrying an index range start..end, plus an index byte and a
 * change flag. The apdu getter rejects end < start. It encodes the range as a 2-byte page and two
 * 2-byte offsets and runs header and body through CryptoCodec.buildCommand with lastMac. It stores
 * the new MAC in the shared SessionState and then encrypts the padded body with decryptKey. decode
 * decrypts the reply body, keeps the trailing two bytes, and returns status-only replies as they
 * are.
 */
package app.apdu

import app.crypto.CryptoCodec
import app.util.ArrayUtils
import app.nfc.card.ByteUtils
import app.nfc.card.CipherHelper
import app.nfc.error.CommandType
import app.nfc.error.NfcErrorCode
import exceptions.NfcException
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/**
 * 获取公钥
 */
class RetrievePublicKeyCommand(
    private val dependency: SessionState,
    private val index: Int,
    private val change: Boolean,
    private val start: Int,
    private val end: Int
) : CryptoCodec {
    override val keyInfo: SessionState get() {
        return dependency
    }

    override fun getStatus(status: Short): NfcErrorCode? {
        return when (status) {
            0x6985.toShort() -> NfcErrorCode.RETRIEVE_PBK_STATE_ERROR
            0x6982.toShort() -> NfcErrorCode.RETRIEVE_PBK_AUTH_FAIL
            0x6A80.toShort() -> NfcErrorCode.RETRIEVE_PBK_INDEX_FAIL
            0x6983.toShort() -> NfcErrorCode.RETRIEVE_PBK_WALLET_FAIL
            else -> null
        }
    }

    override val apdu: ByteArray get() {
        if (end < start) {
            throw NfcException(NfcErrorCode.DATA_VERIFY_FAILED)
        }
        val startValue = start
        val endValue = end
        val body = ByteArrayOutputStream()
        // A page holds 0x10000 indices. Start 0x10005 and end 0x10010 both fall in page 1. By
        // contrast, 0xFFFF and 0x10000 straddle two pages, so the getter returns an empty array
        // and no MAC is computed.
        val startPage = startValue / 0x10000
        val endPage = endValue / 0x10000
        if (startPage != endPage) {
            return ByteArray(0)
        }
        // Page 0 or below (integer division rounds toward zero) sends 0000 followed by the low two
        // bytes of start and end: 5..20 gives 0000 0005 0014.
        if (startPage <= 0) {
            body.write(byteArrayOf(0, 0))//2
            body.write(ArrayUtils.copyOfRange(ByteUtils.intToBigEndianBytes(startValue),2,4))//2
            body.write(ArrayUtils.copyOfRange(ByteUtils.intToBigEndianBytes(endValue),2,4))//2
        } else {
            body.write(ArrayUtils.copyOfRange(ByteUtils.intToBigEndianBytes(startPage),2,4))//2
            body.write(ArrayUtils.copyOfRange(ByteUtils.intToBigEndianBytes(startValue - startPage * 0x10000),2,4))//2
            body.write(ArrayUtils.copyOfRange(ByteUtils.intToBigEndianBytes(endValue - startPage * 0x10000),2,4))//2
        }
        // change becomes the fourth header byte (01 or 00). index becomes the third byte, printed as
        // two hex digits, so it must stay within 0..255.
        val p1 = if (change) {
            0x01
        } else {
            0x00
        }
        val sb = StringBuilder()
        sb.append("8472")
        sb.append(String.format("%02X", index))
        sb.append(String.format("%02X", p1))
        val cmd = sb.toString()
        // Mode 0x03 is passed here, the same as the mnemonic command. The MAC covers the unpadded
        // body, and the stored lastMac is the one the next command will build on.
        val macResult = CryptoCodec.buildCommand(ByteUtils.hexToBytes(cmd), 0x03, body.toByteArray(), dependency.lastMac, dependency.macKey)
        dependency.lastMac = macResult.mac
        // Only the encrypted copy is block-padded; the MACed body stays at its 6 bytes.
        val dataPadding = CryptoCodec.padToBlock(body.toByteArray())
        val encrypted = CipherHelper.encrypt(dependency.decryptKey, data = dataPadding)
        val apduStream = ByteArrayOutputStream().apply {
            write(ByteUtils.hexToBytes(cmd + ByteUtils.bytesToHex(macResult.data) + ByteUtils.bytesToHex(encrypted) + ByteUtils.bytesToHex(ArrayUtils.copyOfRange(macResult.mac, 8, 16)) + "0000"))
        }
        return apduStream.toByteArray()
    }

    override fun decode(rawData: ByteArray): ByteArray {
        //仅有状态字时原样返回
        if (rawData.size <= 2) {
            return rawData
        }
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
        return CommandType.RETRIEVE_PUBLIC_KEY
    }
}
