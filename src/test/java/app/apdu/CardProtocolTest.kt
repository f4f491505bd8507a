/*
 * Checks the wallet card's secure command layer without a card. Each test builds commands or
 * results against a fresh session state with fixed keys, then compares bytes, thrown codes or
 * mapped error codes. The MAC chain is state shared through the session: reading a command's APDU
 * computes a MAC from the stored lastMac and stores the new one. Reading the same command twice
 * therefore gives different bytes, so the order of reads matters.
 */
package app.apdu

import app.crypto.CryptoCodec
import app.nfc.CertificateTask
import app.nfc.card.CipherHelper
import app.nfc.card.CommandResult
import app.nfc.error.NfcErrorCode
import app.nfc.wallet.NfcCardSession
import app.wallet.ErrorCode
import app.nfc.WalletRequest
import exceptions.CardMismatchException
import exceptions.NfcException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The APDU framing and MAC chain, the PIN rules and the status-word and error-code mapping. */
@RunWith(RobolectricTestRunner::class)
class CardProtocolTest {
    /**
     * Fixed keys make every result repeatable: the MAC key is bytes 0 to 15, and the decrypt key
     * is sixteen bytes of 1.
     */
    private fun session() = SessionState().apply { macKey = ByteArray(16) { it.toByte() }; decryptKey = ByteArray(16) { 1 } }

    @Test
    fun buildCommand_framesShortAndExtendedLcAndChainsTheMac() {
        val state = session()
        val short = CryptoCodec.buildCommand(byteArrayOf(-124, 0x6A, 0, 0), 1, ByteArray(20), state.lastMac, state.macKey)
        // The data checked is the Lc field. A 20-byte body padded to 32, plus 8 MAC bytes, gives a
        // one-byte Lc of 40.
        assertArrayEquals(byteArrayOf((32 + 8).toByte()), short.data)
        val extended = CryptoCodec.buildCommand(byteArrayOf(-124, 0x72, 0, 0), 3, ByteArray(16), state.lastMac, state.macKey)
        // The 16-byte body pads to a full extra block, 32, and adds 8 MAC bytes for 40 again,
        // written here as the three-byte extended form 00 00 28.
        assertArrayEquals(byteArrayOf(0, 0, 40), extended.data)
        // An empty body is sent unpadded, leaving only the 8 MAC bytes counted in Lc.
        assertArrayEquals(byteArrayOf(8), CryptoCodec.buildCommand(byteArrayOf(-124, -120, 0, 0), 1, ByteArray(0), state.lastMac, state.macKey).data)
        val chained = CryptoCodec.buildCommand(byteArrayOf(-124, 0x6A, 0, 0), 1, ByteArray(20), short.mac, state.macKey)
        // Passing the previous MAC in as the chaining value changes the MAC for identical input,
        // which is what links successive commands.
        assertNotEquals(short.mac.toList(), chained.mac.toList())

        // Each APDU read advances the chain; the APDU is header, Lc, MAC bytes 8..15, Le.
        val info = WalletInfoCommand(state)
        val first = info.apdu
        // Header 84 88 00 00, Lc 8, the second half of the MAC that the read just computed and
        // stored as lastMac, then Le 0.
        assertArrayEquals(byteArrayOf(-124, -120, 0, 0, 8) + state.lastMac.copyOfRange(8, 16) + 0, first)
        assertNotEquals(first.toList(), info.apdu.toList())
    }

    @Test
    fun padding_isIso7816AndRsaBlocksAreCheckedByTheirMarker() {
        // ISO 7816 padding appends 0x80 and then zeros up to 16 bytes. A body that already fills a
        // block still gains a whole extra block, so 16 becomes 32.
        assertArrayEquals(byteArrayOf(1, -128) + ByteArray(14), CryptoCodec.padToBlock(byteArrayOf(1)))
        assertEquals(32, CryptoCodec.padToBlock(ByteArray(16)).size)
        // padLeft prefixes zeros up to the requested length.
        assertArrayEquals(byteArrayOf(0, 0, 7), CryptoCodec.padLeft(3, byteArrayOf(7)))
        // The block ends in 0x1C, so a 0x1C marker passes; asking for 0xBA throws NfcException
        // with DATA_VERIFY_FAILED.
        CryptoCodec.verifyPadding(0x1C, byteArrayOf(5, 0x1C))
        val e = runCatching { CryptoCodec.verifyPadding(0xBA, byteArrayOf(5, 0x1C)) }.exceptionOrNull() as NfcException
        assertEquals(NfcErrorCode.DATA_VERIFY_FAILED, e.errorCode)
    }

    @Test
    fun entropy_keepsItsOwn0x80BytesAndDropsOnlyThePadding() {
        val state = session()
        // Bytes 0, 5, 10 and 15 equal the 0x80 padding marker, so decode must remove only the pad
        // after the last data byte, not the marker values inside the entropy.
        val entropy = ByteArray(16) { if (it % 5 == 0) -128 else it.toByte() }
        // The 90 00 status word is appended after the ciphertext, and decode keeps it after the
        // recovered plaintext.
        val sealed = CipherHelper.encrypt(state.decryptKey, CryptoCodec.padToBlock(entropy)) + byteArrayOf(-112, 0)
        assertArrayEquals(entropy + byteArrayOf(-112, 0), EntropyCommand(128, state).decode(sealed))
    }

    @Test
    fun pinRules_lengthAndStrengthBeforeAnythingIsSent() {
        // The cases are too short, letters only, digits only, 17 characters, and eight spaces.
        // Each must throw PASSWORD_FORMAT_FAIL as soon as its APDU is read.
        for (pin in listOf("abc123", "abcdefgh", "12345678", "abcdefgh12345678x", "        ")) {
            val e = runCatching { PasswordCommand(pin, session()).apdu }.exceptionOrNull() as NfcException
            // The PIN is the assertion message, so a failure names the case that got through.
            assertEquals(pin, NfcErrorCode.PASSWORD_FORMAT_FAIL, e.errorCode)
        }
    }

    @Test
    fun statusWords_mapToTheCommandsCodesThenTheIsoOnes() {
        // The response is one data byte followed by the status word's high byte and then its low
        // byte.
        fun code(sw: Int, command: CryptoCodec = BuildSkCommand("pin12345", session())) =
            CommandResult(command, byteArrayOf(1, (sw shr 8).toByte(), sw.toByte())).getErrorCode()
        assertNull(code(0x9000))
        // 0x6984 and 0x6982 first map to codes owned by the command, so the same 0x6982 gives
        // TX_SIGN_AUTH_FAIL for the signing command.
        assertEquals(NfcErrorCode.BUILD_SK_PIN_LIMITED_ERROR, code(0x6984))
        assertEquals(NfcErrorCode.BUILD_SK_AUTH_FAIL, code(0x6982))
        assertEquals(NfcErrorCode.TX_SIGN_AUTH_FAIL, code(0x6982, TxSignCommand(ByteArray(32), 0, 0, false, session())))
        // Status words that no command claims fall back to the ISO 7816 class, instruction,
        // parameter and length errors, and 0x6F00 maps to UNIDENTIFIED.
        assertEquals(NfcErrorCode.CLA, code(0x6E00))
        assertEquals(NfcErrorCode.INS, code(0x6D00))
        assertEquals(NfcErrorCode.P1_P2, code(0x6A86))
        assertEquals(NfcErrorCode.LC_LE, code(0x6700))
        assertEquals(NfcErrorCode.UNIDENTIFIED, code(0x6F00))
        // An empty response has no status word and maps to DATA_EMPTY.
        assertEquals(NfcErrorCode.DATA_EMPTY, CommandResult(AppletSelectCommand(), ByteArray(0)).getErrorCode())
    }

    @Test
    fun cardErrors_mapToTheChannelsErrorCodes() {
        val task = CertificateTask("1", null, "00", NfcCardSession())
        fun mapped(e: Throwable): ErrorCode {
            var error: ErrorCode? = null
            // handleError reports through a callback with a Result; a failed Result carries a
            // WalletException holding the channel's ErrorCode.
            task.handleError(e) { error = (it.exceptionOrNull() as WalletRequest.WalletException).error }
            return error!!
        }
        assertEquals(ErrorCode.TxSignState, mapped(NfcException(NfcErrorCode.TX_SIGN_STATE_ERROR)))
        assertEquals(ErrorCode.CardIncorrect, mapped(CardMismatchException("WCD000001")))
        assertEquals(ErrorCode.TagLoss, mapped(NfcException(NfcErrorCode.NFC_DISCONNECTED)))
        assertEquals(ErrorCode.BuildSkPinLimited, mapped(NfcException(NfcErrorCode.BUILD_SK_PIN_LIMITED_ERROR)))
        // An exception outside the card's own types falls through to Undefined.
        assertEquals(ErrorCode.Undefined, mapped(IllegalStateException()))
    }

    @Test
    fun retrievePublicKey_sendsThePageAndTheOffsetsWithinIt() {
        val state = session()
        // Both offsets lie in page 1, at 5 and 9, so the body holds 0001, then 0005, then 0009.
        val apdu = RetrievePublicKeyCommand(state, 0, false, 0x10005, 0x10009).apdu
        // Bytes 7 to 22 are taken as the first 16-byte encrypted block; only its first six
        // plaintext bytes are the body.
        val body = CipherHelper.decrypt(state.decryptKey, data = apdu.copyOfRange(7, 23)).copyOfRange(0, 6)
        assertArrayEquals(byteArrayOf(0, 1, 0, 5, 0, 9), body)
    }
}
