package com.ixrerex.core.interfaces

import ixrerex.core.UriConsumer

/** What the workflow reads from and tells the digital-identity scan part. */
interface DigitalIdScanPartInterface : UriConsumer {
    var baseUrl: String
    var html: String

    fun thirdPartyVerificationStarted()
}
