/*
 * Builds one PassportService on the tag's IsoDep the first time createService runs and reuses it
 * afterwards. It then wraps the service in a new PassportSession, returned as a PassportReader.
 * Every session from one factory therefore shares the same card service and IsoDep.
 */
package ixrerex.nfc

import android.nfc.Tag
import android.nfc.tech.IsoDep
import net.sf.scuba.smartcards.CardService
import org.jmrtd.PassportService

class PassportServiceFactory(val tag: Tag) {
    var passportService: PassportService? = null
    private var isoDep: IsoDep? = null

    /**
     * The mrzKey must be non-null, or the !! below throws a NullPointerException.
     */
    fun createService(mrzKey: MrzKey?): PassportReader {
        if (passportService == null) {

            isoDep = IsoDep.get(tag)

            // max transceive length 65536, max block size 223
            passportService =
                PassportService(
                    CardService.getInstance(isoDep),
                    PassportService.EXTENDED_MAX_TRANCEIVE_LENGTH,
                    PassportService.DEFAULT_MAX_BLOCKSIZE,
                    false,
                    false
                )
        }

        val ps = passportService
        if (tag == null) {
            error("the factory must be constructed with a Tag object!")
        }
        val session = PassportSession(ps!!, mrzKey!!)
        // The session receives the IsoDep stored on the first call, not a fresh one.
        session.setIsoDep(isoDep)
        return session
    }


    companion object
}
