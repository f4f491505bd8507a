/*
 * Builds a MACed command with an empty body whose name points to wallet information, and decrypts
 * the reply. The apdu getter sends the fixed header 84 88 00 00, then macResult.data and the
 * second half of the MAC. It has no encrypted part because there is no body. It still replaces
 * lastMac in the shared SessionState, so the next command chains from this one.
 */
package app.apdu

import app.crypto.CryptoCodec
import app.util.ArrayUtils
import app.nfc.card.CipherHelper
import app.nfc.error.CommandType
import app.nfc.error.NfcErrorCode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/**
 * 获取钱包情况
 */
class WalletInfoCommand(private val dependency: SessionState) :
    CryptoCodec {
    override val keyInfo: SessionState get() {
        return dependency
    }

    override fun getStatus(status: Short): NfcErrorCode? {
        return when (status) {
            0x6982.toShort() -> NfcErrorCode.WALLET_INFO_AUTH_ERROR
            0x6985.toShort() -> NfcErrorCode.WALLET_INFO_STATE_ERROR
            else -> null
        }
    }

    override val apdu: ByteArray get() {
        //cmd data
        val headerStream = ByteArrayOutputStream().apply {
            write(0x84)
            write(0x88)
            write(0x00)
            write(0x00)
        }
        val header = headerStream.toByteArray()
        // buildCommand gets an empty body and mode 0x01. Its MAC is stored before framing, so each
        // read of apdu moves the chain on.
        val macResult = CryptoCodec.buildCommand(header, 0x01, byteArrayOf(), dependency.lastMac, dependency.macKey)
        dependency.lastMac = macResult.mac
        val apduStream = ByteArrayOutputStream().apply {
            write(headerStream.toByteArray())
            write(macResult.data)
            write(ArrayUtils.copyOfRange(macResult.mac, 8, 16))
            // A single trailing 00, as in TxSignCommand, rather than the 0000 used by the range
            // and mnemonic commands.
            write(0x00)
        }
        return apduStream.toByteArray()
    }

    override fun decode(rawData: ByteArray): ByteArray {
        //仅有状态字时原样返回
        if (rawData.size <= 2) {
            return rawData
        }
        val dataStream = ByteArrayInputStream(rawData)
        // For a reply of n bytes, the first n-2 are ciphertext for decryptKey and the last two are
        // re-appended after the plaintext.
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
        return CommandType.WALLET_INFO
    }
}
