package com.ixrerex.core.face

import com.ixrerex.analytics.MetaInfo
import com.ixrerex.commons.camera.ImageData
import com.ixrerex.core.data.ScanMode
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.sdk.enums.IxrerexCredentialPart
import ixrerex.core.VerificationType

/**
 * The face part of a credential, captured in a liveness session of [verificationType]: the frames written
 * ([images], encrypted with the session key), the session's result and the time spent per guidance state.
 */
class FaceScanPartModel(val verificationType: VerificationType = VerificationType.JALLELOR_STANDARD) :
    ScanPartModel(IxrerexCredentialPart.FACE, ScanMode.FACE, ImageData()) {

    val images = mutableListOf<ImageData>()

    /** "SUCCESS", or the server's failure reason. */
    var result: String? = null

    var stats: MetaInfo? = null

    override val isComplete: Boolean
        get() = result == SUCCESS && images.isNotEmpty()

    companion object {
        const val SUCCESS = "SUCCESS"
    }
}
