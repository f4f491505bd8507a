/*
 * Copies the fields of a DG12 file into read-only properties, turning its two date strings into
 * Date objects, and offers them either as a SparseArray keyed 13 to 20 or as one concatenated
 * string. All work happens in the constructor, and the other methods only read the stored values,
 * so they can be called in any order.
 */
package ixrerex.nfc

import android.util.SparseArray
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.jmrtd.lds.icao.DG12File

class DocumentDetails(dg12: DG12File) : Serializable {
    val dateOfIssue: Date?
    val endorsementsAndObservations: String?
    val imageOfFront: ByteArray?
    val imageOfRear: ByteArray?
    val issuingAuthority: String?
    val namesOfOtherPersons: List<String>?
    val personalizationDate: Date?
    val personalizationSystemSerialNumber: String?

    init {
        // The personalization timestamp is read with a fixed English locale in UTC, so the
        // resulting Date does not depend on the device's locale or time zone.
        val format = SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH)
        format.timeZone = TimeZone.getTimeZone("UTC")
        var date: Date? = null
        // Any exception from parse, including text the pattern cannot read, is swallowed, and
        // personalizationDate stays null instead of construction failing.
        try {
            date = format.parse(dg12.dateAndTimeOfPersonalization)
        } catch (e: Exception) {
        }
        personalizationDate = date

        // The issue date has no time part, so a successful parse yields midnight UTC of that day;
        // any failure leaves dateOfIssue null.
        val basicDateFormat = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
        basicDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        var issueDate: Date? = null
        try {
            issueDate = basicDateFormat.parse(dg12.dateOfIssue)
        } catch (e: Exception) {
        }
        dateOfIssue = issueDate
        endorsementsAndObservations = dg12.endorsementsAndObservations

        imageOfFront = dg12.imageOfFront
        imageOfRear = dg12.imageOfRear

        issuingAuthority = dg12.issuingAuthority
        namesOfOtherPersons = dg12.namesOfOtherPersons
        personalizationSystemSerialNumber = dg12.personalizationSystemSerialNumber
    }

    /**
     * Every element is followed by ", ", including the last: ["A", "B"] gives "A, B, ", and an
     * empty list gives "".
     */
    fun join(list: List<String>): String {
        val sb = StringBuilder()
        for (str in list) {
            sb.append("$str, ")
        }
        return sb.toString()
    }

    /**
     * Null properties are still put under their keys.
     */
    fun toSparseArray(): SparseArray<Any> {
        val sparseArray = SparseArray<Any>()
        sparseArray.put(13, personalizationDate)
        sparseArray.put(14, dateOfIssue)
        sparseArray.put(15, endorsementsAndObservations)
        sparseArray.put(16, imageOfFront)
        sparseArray.put(17, imageOfRear)
        sparseArray.put(18, issuingAuthority)
        sparseArray.put(19, namesOfOtherPersons)
        sparseArray.put(20, personalizationSystemSerialNumber)
        return sparseArray
    }

    /**
     * Pieces are appended with no separator, null fields add nothing, and the images appear only
     * as their byte lengths.
     */
    override fun toString(): String {
        var sb = StringBuilder()
        sb = sb.append(personalizationDate?.toString() ?: "")
        sb = sb.append(dateOfIssue?.toString() ?: "")
        sb = sb.append(endorsementsAndObservations ?: "")
        sb = sb.append(if (imageOfFront != null) "front image length: ${imageOfFront.size}" else "")
        sb = sb.append(if (imageOfRear != null) "back image length: ${imageOfRear.size}" else "")
        sb = sb.append(issuingAuthority ?: "")
        sb = sb.append(if (namesOfOtherPersons != null) join(namesOfOtherPersons) else "")
        return sb.append(personalizationSystemSerialNumber ?: "").toString()
    }
}
