/*
 * Adds the chosen digital document type to a country selection; the country is passed to
 * SelectionModel.
 */
package com.ixrerex.core.models

import com.ixrerex.core.data.country.Country
import com.ixrerex.core.data.digitaldocument.DigitalDocumentType

internal class DigitalSelectionModel(
    country: Country,
    val digitalDocumentType: DigitalDocumentType
) : SelectionModel(country)
