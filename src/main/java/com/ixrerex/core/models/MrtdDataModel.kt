package com.ixrerex.core.models

import com.ixrerex.core.IxrerexMrzData
import com.ixrerex.core.enums.EMRTDStatus
import java.util.Date

/**
 * What a chip read yields: the MRZ, the data read and the verdict of each check (ResultStatus
 * ordinals).
 */
interface MrtdDataModel {
    val mrzString: String?
    val mrzData: IxrerexMrzData
    fun getActiveAuthResult(): Int
    fun getBacCheckResult(): Int
    fun getDscCheckResult(): Int
    fun getEncodedDataItems(): IntArray?
    fun getHtCheckResults(): Map<String, Int>?
    fun getIssuingDate(): Date?
    fun getMrzFirstName(): String?
    fun getMrzIdNumber(): String?
    fun getMrzIssuingCountry(): String?
    fun getMrzLastName(): String?
    fun getMrzOriginatingCountry(): String?
    fun getMrzPersonalNumber(): String?
    fun getPlaceOfBirth(): String?
    fun getRootCertCheck(): Int
    fun getVerificationStatus(): EMRTDStatus
}
