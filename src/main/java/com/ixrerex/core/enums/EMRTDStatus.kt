package com.ixrerex.core.enums

/** Outcome of the chip checks of an eMRTD (see MrtdResultModel.getVerificationStatus). */
enum class EMRTDStatus {
    VERIFIED,
    DENIED,
    NOT_AVAILABLE,
    NOT_PERFORMED
}
