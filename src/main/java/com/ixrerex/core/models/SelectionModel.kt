/*
 * Sealed base for selections that holds the country; subclasses must share its package and module,
 * so a when over them can be exhaustive.
 */
package com.ixrerex.core.models

import com.ixrerex.commons.PersistWith
import com.ixrerex.core.data.country.Country
import com.ixrerex.core.model.StaticModel

@PersistWith("SelectionModel")
sealed class SelectionModel(val country: Country) : StaticModel
