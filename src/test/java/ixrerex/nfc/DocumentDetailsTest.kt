/*
 * Checks that a DG12 file, encoded and parsed again, gives DocumentDetails the right UTC times and
 * the front image's length.
 */
package ixrerex.nfc

import java.text.SimpleDateFormat
import java.util.TimeZone
import org.jmrtd.lds.icao.DG12File
import org.junit.Assert.assertEquals
import org.junit.Test

/** The DG12 details as the chip read keeps them. */
class DocumentDetailsTest {
    @Test
    fun personalizationTimesAfterNoonKeepTheirHour() {
        val dg12 = DG12File("Burgemeester", "20140115", null, null, null, byteArrayOf(1, 2, 3), null, "20140115123000", "SN-1")
        val details = DocumentDetails(DG12File(dg12.encoded.inputStream()))
        val utc = SimpleDateFormat("yyyy-MM-dd HH:mm").apply { timeZone = TimeZone.getTimeZone("UTC") }
        // "20140115123000" is read as 12:30 UTC, keeping the hour of 12.
        assertEquals("2014-01-15 12:30", utc.format(details.personalizationDate!!))
        assertEquals("2014-01-15 00:00", utc.format(details.dateOfIssue!!))
        // The front image is the 3-byte array passed to the constructor.
        assertEquals(true, details.toString().contains("front image length: 3"))
    }
}
