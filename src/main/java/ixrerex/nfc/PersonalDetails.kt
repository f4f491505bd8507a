/*
 * Copies the fields of a DG11 file into properties, parsing the birth date and turning an empty
 * other-names list into null, and offers them as a SparseArray keyed 0 to 12 or as one
 * concatenated string. Everything is set in the constructor. dateOfBirth is the only var, so it
 * alone can be reassigned after construction while the rest stay fixed.
 */
package ixrerex.nfc

import android.util.SparseArray
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.jmrtd.lds.icao.DG11File

class PersonalDetails(dg11: DG11File) : Serializable {
    val custodyInformation: String?
    var dateOfBirth: Date? = null
    val nameOfHolder: String?
    val otherNames: List<String>?
    val otherValidTDNumbers: List<String>?
    val permanentAddress: List<String>?
    val personalNumber: String?
    val personalSummary: String?
    val placeOfBirth: List<String>?
    val profession: String?
    val proofOfCitizenship: ByteArray?
    val title: String?

    init {
        custodyInformation = dg11.custodyInformation
        // The birth date is read as yyyyMMdd in UTC with an English locale. A null or unreadable
        // value makes parse throw, the exception is caught, and dateOfBirth stays null.
        val format = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
        format.timeZone = TimeZone.getTimeZone("UTC")
        try {
            dateOfBirth = format.parse(dg11.fullDateOfBirth)
        } catch (e: Exception) {
        }

        nameOfHolder = dg11.nameOfHolder

        // An empty list of other names is stored as null
        var names = dg11.otherNames
        if (names != null && names.size == 0) {
            names = null
        }
        otherNames = names

        // These lists are stored as given, so unlike otherNames an empty list stays empty rather
        // than becoming null.
        otherValidTDNumbers = dg11.otherValidTDNumbers
        permanentAddress = dg11.permanentAddress
        personalNumber = dg11.personalNumber
        personalSummary = dg11.personalSummary
        placeOfBirth = dg11.placeOfBirth
        profession = dg11.profession
        proofOfCitizenship = dg11.proofOfCitizenship
        title = dg11.title
    }

    /**
     * This works the same way as DocumentDetails.join: ["X"] gives "X, ", and an empty list gives
     * "".
     */
    fun join(list: List<String>): String {
        val sb = StringBuilder()
        for (str in list) {
            sb.append("$str, ")
        }
        return sb.toString()
    }

    /**
     * Keys 0 to 10 and 12 are used, and 11 is skipped. No key coincides with the 13 to 20 used by
     * DocumentDetails.toSparseArray. Null properties are still stored under their keys.
     */
    fun toSparseArray(): SparseArray<Any> {
        val sparseArray = SparseArray<Any>()
        sparseArray.put(0, custodyInformation)
        sparseArray.put(1, dateOfBirth)
        sparseArray.put(2, nameOfHolder)
        sparseArray.put(3, otherNames)
        sparseArray.put(4, otherValidTDNumbers)
        sparseArray.put(5, permanentAddress)
        sparseArray.put(6, personalNumber)
        sparseArray.put(7, personalSummary)
        sparseArray.put(8, placeOfBirth)
        sparseArray.put(9, profession)
        sparseArray.put(10, proofOfCitizenship)
        sparseArray.put(12, title)
        return sparseArray
    }

    /**
     * Fields are appended with no separator, lists go through join, and proofOfCitizenship is
     * printed by Arrays.toString as signed decimal bytes, such as "[1, -2]".
     */
    override fun toString(): String {
        var sb = StringBuilder()
        sb = sb.append(custodyInformation ?: "")
        sb = sb.append(if (dateOfBirth != null) dateOfBirth.toString() else "")
        sb = sb.append(nameOfHolder ?: "")
        sb = sb.append(if (otherNames != null) join(otherNames) else "")
        sb = sb.append(if (otherValidTDNumbers != null) join(otherValidTDNumbers) else "")
        sb = sb.append(if (permanentAddress != null) join(permanentAddress) else "")
        sb = sb.append(personalNumber ?: "")
        sb = sb.append(personalSummary ?: "")
        sb = sb.append(if (placeOfBirth != null) join(placeOfBirth) else "")
        sb = sb.append(profession ?: "")
        sb = sb.append(if (proofOfCitizenship != null) Arrays.toString(proofOfCitizenship) else "")
        return sb.append(title ?: "").toString()
    }
}
