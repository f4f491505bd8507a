package com.ixrerex.core.data.document

import com.ixrerex.sdk.enums.IxrerexCredentialPart

/** The physical form of a document. */
enum class DocumentFormat { CARD, PAPER }

/** A physical document type (passport, ID card, ...). */
enum class PhysicalDocumentType { PASSPORT, ID_CARD, DRIVING_LICENSE, VISA }

/** One variant of a document type with the parts it has; a part says whether it carries a chip. */
class DocumentVariant(val format: DocumentFormat, val parts: List<Part>) {
    class Part(val credentialPart: IxrerexCredentialPart, val nfc: Boolean)

    /** A part the variant lacks counts as one without a chip. */
    fun getPart(credentialPart: IxrerexCredentialPart): Part =
        parts.firstOrNull { it.credentialPart == credentialPart } ?: Part(credentialPart, false)
}
