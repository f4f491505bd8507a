/*
 * Describes the applet-selection command. It needs no session state and sends a fixed byte string.
 * It returns the card's reply unchanged, and only status 0x6A82 becomes an error code; any other
 * status yields null.
 */
package app.apdu

import app.crypto.CryptoCodec
import app.nfc.card.ByteUtils
import app.nfc.error.CommandType
import app.nfc.error.NfcErrorCode

class AppletSelectCommand : CryptoCodec {
    override val keyInfo: SessionState? get() {
        return null
    }

    override fun getStatus(status: Short): NfcErrorCode? {
        return when (status) {
            0x6A82.toShort() -> NfcErrorCode.UNIDENTIFIED_APPLET
            else -> null
        }
    }

    override val apdu: ByteArray get() {
        return ByteUtils.hexToBytes("00a4040008F000544E5043575400")
    }

    override fun decode(rawData: ByteArray): ByteArray {
        return rawData
    }

    override fun type(): CommandType {
        return CommandType.APPLET
    }
}
