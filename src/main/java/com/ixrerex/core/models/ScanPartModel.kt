package com.ixrerex.core.models

import com.ixrerex.core.data.ScanMode
import com.ixrerex.core.model.StaticModel
import com.ixrerex.core.util.FileData
import com.ixrerex.sdk.enums.IxrerexCredentialPart
import com.ixrerex.sdk.enums.IxrerexScanStep

/** The state of one scan part: which credential part it captures, how, its file and its last step. */
open class ScanPartModel(
    val credentialPart: IxrerexCredentialPart,
    val mode: ScanMode,
    val fileData: FileData = FileData(),
) : StaticModel {
    var scanStep: IxrerexScanStep? = null

    open val isComplete: Boolean
        get() = false
}
