package ixrerex.nfc

import java.security.PublicKey

/**
 * An open access to one chip, as returned by [PassportServiceFactory.createService].
 */
interface PassportReader {
    /** Selects the eMRTD applet and runs the access control (BAC) with the session's MRZ key. */
    fun authenticate()

    /** Reads a whole elementary file, e.g. PassportService.EF_DG1; null when the chip has none. */
    fun readFile(fileId: Short): ByteArray?

    /** Active authentication: the chip's signature over [challenge] with the key of DG15. */
    fun activeAuthentication(publicKey: PublicKey, challenge: ByteArray): ByteArray

    fun close()
}
