package com.ixrerex.core.data.digitaldocument

/** A digital document type by the backend's sub-type name (e.g. "mdl"). */
data class DigitalDocumentType(val type: String)
