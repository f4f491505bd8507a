package app.nfc.card

import app.apdu.SessionState
import app.crypto.CryptoCodec
import app.nfc.error.NfcErrorCode

/** One decoded card answer: its data, its status word (the last two bytes) and the command it answers. */
class CommandResult(val command: CryptoCodec, val response: ByteArray) {
    private var sessionState: SessionState? = null

    fun setSessionState(state: SessionState) {
        sessionState = state
    }

    val status: Int
        get() = if (response.size < 2) -1 else ((response[response.size - 2].toInt() and 0xFF) shl 8) or (response[response.size - 1].toInt() and 0xFF)

    /** The answer without its status word. */
    val data: ByteArray
        get() = if (response.size < 2) ByteArray(0) else response.copyOfRange(0, response.size - 2)

    fun hasError(): Boolean = status != 0x9000

    /** The command's own meaning of the status word first, then the ISO 7816 words all commands share. */
    fun getErrorCode(): NfcErrorCode? {
        if (!hasError()) return null
        if (status < 0) return NfcErrorCode.DATA_EMPTY
        return command.getStatus(status.toShort()) ?: when (status) {
            0x6E00 -> NfcErrorCode.CLA
            0x6D00 -> NfcErrorCode.INS
            0x6B00, 0x6A86 -> NfcErrorCode.P1_P2
            0x6700 -> NfcErrorCode.LC_LE
            else -> NfcErrorCode.UNIDENTIFIED
        }
    }
}
