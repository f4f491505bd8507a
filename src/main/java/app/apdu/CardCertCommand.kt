/*
 * Runs a challenge exchange that fills a fresh SessionState with the session key and host data.
 * The apdu getter sends a random 8-byte challenge. decode opens the card's reply in two RSA layers
 * and checks that the inner layer echoes the device id, the ticket and that challenge. The outer
 * layer is opened with the CA public key passed in, and its first 176 bytes are the key that opens
 * the inner one.
 */
package app.apdu

import app.crypto.CryptoCodec
import app.crypto.CardCertificate
import app.nfc.card.ByteUtils
import app.nfc.card.RsaCipher
import app.nfc.error.CommandType
import app.nfc.error.NfcErrorCode
import exceptions.NfcException
import app.util.ArrayUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.SecureRandom

class CardCertCommand(
    private val caPubKey: ByteArray,
) : CryptoCodec {

    /**
     * A new SessionState is created here rather than passed in; its sessionKey and hostData are
     * the values BuildSkCommand reads.
     */
    override val keyInfo: SessionState = SessionState()

    override val apdu: ByteArray
        get() {
            // This challenge must come back inside the envelope, so apdu has to be read before
            // decode.
            val randomData = ByteArray(8)
            SecureRandom().nextBytes(randomData)
            keyInfo.randomData = randomData
            // Command header, the 8-byte random challenge and the trailer.
            return ByteUtils.hexToBytes("80600000000008" + ByteUtils.bytesToHex(keyInfo.randomData) + "0000")
        }

    override fun decode(rawData: ByteArray): ByteArray {
        // The reply has a fixed layout, read in order: status byte, 2-byte device id, 10-byte
        // ticket, CA key index byte, 248-byte outer block, 176-byte inner block and 2-byte status
        // word, 440 bytes in all.
        val input = ByteArrayInputStream(rawData)
        val status = input.read()
        val deviceId = byteArrayOf(input.read().toByte(), input.read().toByte())
        val ticket = ByteArray(10)
        input.read(ticket, 0, ticket.size)
        val caKeyIndex = input.read()
        val shell = ByteArray(248)
        input.read(shell, 0, shell.size)

        val openedShell = RsaCipher.createDecryptCipher(caPubKey).doFinal(shell)
        CryptoCodec.verifyPadding(0xBA, openedShell)

        val envelopeCipher = RsaCipher.createDecryptCipher(ArrayUtils.subArray(openedShell, 0, 176))
        val envelope = ByteArray(176)
        input.read(envelope, 0, envelope.size)
        val openedEnvelope = envelopeCipher.doFinal(envelope)
        CryptoCodec.verifyPadding(0x1C, openedEnvelope)

        val envelopeInput = ByteArrayInputStream(openedEnvelope)
        val deviceIdVerify = ByteUtils.bytesToHex(byteArrayOf(envelopeInput.read().toByte(), envelopeInput.read().toByte()))
        // Any mismatch between the echoed fields and the outer fields or the stored challenge
        // throws DATA_VERIFY_FAILED before any key is stored.
        if (deviceIdVerify != ByteUtils.bytesToHex(deviceId)) {
            throw NfcException(NfcErrorCode.DATA_VERIFY_FAILED)
        }
        val ticketVerify = ByteUtils.bytesToHex(ByteArray(10).also { envelopeInput.read(it, 0, it.size) })
        if (ticketVerify != ByteUtils.bytesToHex(ticket)) {
            throw NfcException(NfcErrorCode.DATA_VERIFY_FAILED)
        }
        val dataVerify = ByteUtils.bytesToHex(ByteArray(8).also { envelopeInput.read(it, 0, it.size) })
        if (dataVerify != ByteUtils.bytesToHex(keyInfo.randomData)) {
            throw NfcException(NfcErrorCode.DATA_VERIFY_FAILED)
        }

        val sw = ByteArray(2).also { input.read(it, 0, it.size) }
        val output = ByteArrayOutputStream()
        output.write(status)
        output.write(deviceId)
        output.write(ticket)
        output.write(caKeyIndex)
        output.write(openedShell)
        output.write(openedEnvelope)
        output.write(sw)

        // The reassembled reply, with both layers in opened form, is parsed by CardCertificate to
        // take out the session key and host data.
        val frame = CardCertificate.FrameBuilder.FACTORY.build().withData(output.toByteArray()).build()
        keyInfo.sessionKey = frame.sessionKey
        keyInfo.hostData = frame.hostData
        return output.toByteArray()
    }

    override fun type(): CommandType = CommandType.CARD_CERT

    override fun getStatus(code: Short) = when (code.toInt()) {
        0x6A82 -> NfcErrorCode.CARD_CERT_FAIL
        0x6985 -> NfcErrorCode.CARD_CERT_STATE_ERROR
        else -> null
    }
}
