package com.ixrerex.core.models

/** The data read from a document. */
open class DocumentDataModel {
    var idNumber: String? = null
    var dob: String? = null
    var expiryDate: String? = null
    var issuingCountry: String? = null
}
