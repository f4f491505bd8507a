package com.ixrerex.core.models

import com.ixrerex.commons.PersistWith
import com.ixrerex.core.enums.EMRTDStatus
import java.util.Date

/** Document data read from an MRZ, completed by the chip read of the NFC scan part. */
@PersistWith("MrzDataModel")
class MrzDataModel : DocumentDataModel() {
    var eMRTDStatus: EMRTDStatus = EMRTDStatus.NOT_PERFORMED
    var issuingDate: Date? = null
    var placeOfBirth: String? = null
    var mrtdData: MrtdDataModel? = null
        private set
    /** Whether the chip read went through to the end. */
    var isMrtdComplete = false
        private set

    fun setMrtdData(mrtdData: MrtdDataModel, complete: Boolean) {
        this.mrtdData = mrtdData
        this.isMrtdComplete = complete
    }
}
