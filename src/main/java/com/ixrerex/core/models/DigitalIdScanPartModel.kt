/*
 * Scan part for a DIGITAL credential that carries the chosen digital selection; it counts as
 * complete once result holds a non-blank string.
 */
package com.ixrerex.core.models

import com.ixrerex.commons.PersistWith
import com.ixrerex.core.data.ScanMode
import com.ixrerex.sdk.enums.IxrerexCredentialPart

@PersistWith("DigitalIdScanPartModel")
internal class DigitalIdScanPartModel(
    mode: ScanMode,
    val selectionModel: DigitalSelectionModel
) : ScanPartModel(IxrerexCredentialPart.DIGITAL, mode) {

    var result = ""

    override val isComplete: Boolean
        get() = result.isNotEmpty() && !result.isBlank()

}
