/*
 * Physical-document selection that adds a document type and variant to the country kept by
 * SelectionModel.
 */
package com.ixrerex.core.models

import com.ixrerex.core.data.country.Country
import com.ixrerex.core.data.document.DocumentVariant
import com.ixrerex.core.data.document.PhysicalDocumentType

class PhysicalSelectionModel(
    country: Country,
    val physicalDocumentType: PhysicalDocumentType,
    val variant: DocumentVariant,
) : SelectionModel(country)
