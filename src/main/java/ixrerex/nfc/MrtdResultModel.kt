/*
 * Wraps a list of reader check results and the parsed passport data so they can be read through
 * MrtdDataModel. Each check getter looks up the first result for a CheckType and returns the
 * ordinal of its ResultStatus, falling back to the NOT_AVAILABLE ordinal. On construction the raw
 * MRZ string is split into lines, and getVerificationStatus folds all results into one overall
 * status.
 */
package ixrerex.nfc

import com.ixrerex.commons.PersistWith
import com.ixrerex.core.IxrerexMrzData
import com.ixrerex.core.enums.EMRTDStatus
import com.ixrerex.core.models.MrtdDataModel
import org.jmrtd.lds.icao.MRZInfo
import java.util.Date
import java.util.SortedMap
import java.util.TreeMap

@PersistWith("MrtdDataModel")
class MrtdResultModel(
    private val readResults: List<ReaderStatus>,
    private val documentData: PassportData?,
    override val mrzString: String?
) : MrtdDataModel {

    override val mrzData: IxrerexMrzData = IxrerexMrzData()
    init {
        if (mrzString != null && documentData != null) {
            if (documentData.mrzInfo?.documentType == MRZInfo.DOC_TYPE_ID1) {
                // ID1 documents use three 30-character lines, so the string must hold at least 90
                // characters.
                mrzData.mrzLine1 = mrzString.substring(0, 30)
                mrzData.mrzLine2 = mrzString.substring(30, 60)
                mrzData.mrzLine3 = mrzString.substring(60, 90)
            } else {
                mrzData.mrzLine1 = mrzString.substring(0, mrzString.length / 2)
                mrzData.mrzLine2 = mrzString.substring(mrzString.length / 2)
                mrzData.mrzLine3 = null
            }
            // These flags are set to true whenever both the MRZ string and document data are
            // present; otherwise mrzData stays as constructed.
            mrzData.isDobValid = true
            mrzData.isIdNumberValid = true
            mrzData.isExpiryDateValid = true
            mrzData.isPersonalNumberValid = true
            mrzData.isCompositeValid = true
        }
    }

    fun getDocumentData(): PassportData? = documentData
    fun getMrzInfo(): MRZInfo? = documentData?.mrzInfo
    /**
     * Only the first result of a check type counts; later ones are ignored.
     */
    fun findResult(checkType: CheckType) = readResults.firstOrNull { result -> result.state == checkType }
    fun getCheckResult(checkType: CheckType): Int {
        return findResult(checkType)?.verdict?.ordinal ?: ResultStatus.NOT_AVAILABLE.ordinal
    }

    fun getReadResults() = readResults


    // MrtdDataModel implementation
    override fun getActiveAuthResult() = getCheckResult(CheckType.ACTIVE_AUTH_CHECK)

    override fun getBacCheckResult() = getCheckResult(CheckType.BAC_CHECK)

    override fun getDscCheckResult() = getCheckResult(CheckType.PASSIVE_AUTH_DSC_CHECK)

    override fun getEncodedDataItems(): IntArray? = documentData?.presentTags()

    override fun getHtCheckResults(): Map<String, Int>? {
        val hashCheck = findResult(CheckType.PASSIVE_AUTH_HASH_CHECK)
        return if (hashCheck != null) {
            // The hash check's data is read as data-group number mapped to ResultStatus; the !!
            // throws if that data is null.
            val hashResults: SortedMap<Int, ResultStatus> = hashCheck.getData()!!
            // String keys sort as text, so "11" comes before "2".
            TreeMap<String, Int>()
                .apply {
                    hashResults.forEach { (k, v) -> this[k.toString()] = v.ordinal }
                    }
        } else {
            return null
        }
    }
    override fun getIssuingDate(): Date? {
        return documentData?.documentDetails?.dateOfIssue
    }

    override fun getMrzFirstName(): String? {
        // Filler '<' becomes a space before trimming, so "ANNA<MARIA<<" yields "ANNA MARIA".
        return getMrzInfo()?.getSecondaryIdentifier()?.replace("<"," ")?.trim { it <= ' ' }
    }

    override fun getMrzIdNumber(): String? {
        return getMrzInfo()?.documentNumber
    }

    override fun getMrzIssuingCountry(): String? = getMrzInfo()?.issuingState
    override fun getMrzLastName(): String? = getMrzInfo()?.primaryIdentifier

    override fun getMrzOriginatingCountry(): String? = getMrzInfo()?.nationality
    override fun getMrzPersonalNumber(): String? = getMrzInfo()?.personalNumber

    override fun getPlaceOfBirth(): String? {
        // The place-of-birth parts are joined with no separator.
        return documentData?.personalDetails?.placeOfBirth?.joinToString(separator = "") { s -> s }
    }

    override fun getRootCertCheck() = getCheckResult(CheckType.PASSIVE_AUTH_ROOT_CERT_CHECK)

    /**
     * This method reflects the verification status of the NFC checks.
     * A failed BAC check or any failed authentication check denies the document.
     *
     * @return EMRTDStatus based on the checks which were done
     */
    override fun getVerificationStatus(): EMRTDStatus {
        // Results are folded in list order: a DENIED status is never overwritten, while each later
        // authentication check with a verdict can replace VERIFIED. For example, DSC passed then
        // AA failed then root passed gives DENIED, and a list holding only a successful BAC stays
        // NOT_AVAILABLE.
        var status = EMRTDStatus.NOT_AVAILABLE
        if (readResults.isNotEmpty()) {

            readResults.forEach { p ->
                when (p.state) {
                    CheckType.BAC_CHECK -> if (p.isError) status = EMRTDStatus.DENIED
                    CheckType.PASSIVE_AUTH_DSC_CHECK,
                    CheckType.PASSIVE_AUTH_HASH_CHECK,
                    CheckType.PASSIVE_AUTH_ROOT_CERT_CHECK,
                    CheckType.ACTIVE_AUTH_CHECK -> {
                        if (status != EMRTDStatus.DENIED && p.verdict != ResultStatus.NOT_AVAILABLE) {
                            status = if(p.isFailed) EMRTDStatus.DENIED else EMRTDStatus.VERIFIED
                        }
                    }
                    else -> {}
                }
            }
        }
        return status
    }



}
