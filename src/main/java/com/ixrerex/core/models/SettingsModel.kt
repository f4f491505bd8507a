package com.ixrerex.core.models

import com.ixrerex.commons.PersistWith
import com.ixrerex.core.model.StaticModel

/** The session's settings, as the backend sets them. */
@PersistWith("SettingsModel")
class SettingsModel : StaticModel {
    /** Whether the NFC scan reads the face image from the chip. */
    var downloadNfcImage = true
    /** Whether the NFC scan may not be skipped after failed retries. */
    var nfcMandatory = false
    var nfcRetries = 3
    var isAnalyticsEnabled = false
    /** Base URL of the CDN that serves the feature models (the setting "ixrerex.cdn" until the backend sets it). */
    var cdn: String = System.getProperty("ixrerex.cdn", "")
    var docFinderSamplingTimeInMs = 1000L
    var docFinderFrameRateThreshold = 4L
    var docFinderViolationLimit = 3
    var docFinderModelInitTimeoutInMs = 5000L
}
