package com.ixrerex.core

import java.io.Serializable

/** The MRZ lines read from a chip, with the validity of its check digits. */
class IxrerexMrzData : Serializable {
    var mrzLine1: String? = null
    var mrzLine2: String? = null
    var mrzLine3: String? = null
    var isDobValid = false
    var isIdNumberValid = false
    var isExpiryDateValid = false
    var isPersonalNumberValid = false
    var isCompositeValid = false
}
