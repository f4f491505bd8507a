package ixrerex.nfc

import android.nfc.tech.IsoDep
import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.ISO7816
import org.jmrtd.BACKey
import org.jmrtd.PassportService
import java.security.PublicKey

/**
 * A [PassportReader] over jmrtd's [PassportService]: BAC with the [MrzKey], then the files read
 * under secure messaging.
 */
class PassportSession(private val service: PassportService, private val mrzKey: MrzKey) : PassportReader {

    private var isoDep: IsoDep? = null

    fun setIsoDep(isoDep: IsoDep?) {
        this.isoDep = isoDep
    }

    override fun authenticate() {
        // A long timeout, as secure messaging and large data groups take a while on real chips.
        isoDep?.timeout = 10000
        service.open()
        service.sendSelectApplet(false)
        service.doBAC(BACKey(mrzKey.idNumber, mrzKey.dateOfBirth, mrzKey.dateOfExpiry))
    }

    override fun readFile(fileId: Short): ByteArray? {
        return try {
            service.getInputStream(fileId, PassportService.DEFAULT_MAX_BLOCKSIZE).use { it.readBytes() }
        } catch (e: CardServiceException) {
            if (e.sw and 0xFFFF == ISO7816.SW_FILE_NOT_FOUND.toInt() and 0xFFFF) null else throw e
        }
    }

    override fun activeAuthentication(publicKey: PublicKey, challenge: ByteArray): ByteArray =
        service.doAA(publicKey, "SHA-1", "SHA1withRSA/ISO9796-2", challenge).response

    override fun close() {
        service.close()
    }

    companion object {
        @JvmStatic
        fun mimeTypeJpeg() = "image/jpeg"

        @JvmStatic
        fun mimeTypeJpeg2000() = "image/jp2"
    }
}
