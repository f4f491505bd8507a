package com.ixrerex.core.models

import com.ixrerex.commons.PersistWith
import com.ixrerex.core.model.StaticModel

/** Which extraction methods the session uses. */
@PersistWith("ExtractionModeModel")
class ExtractionModeModel : StaticModel {
    /** Cleared for the rest of the session when DocFinder falls back for low performance. */
    var docFinderEnabled = true
}
