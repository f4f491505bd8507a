package com.ixrerex.core.face

import androidx.annotation.Keep
import com.ixrerex.core.Controller
import com.ixrerex.core.face.scanpart.FaceScanPart
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.plugins.ScanPartPlugin
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.sdk.credentials.IxrerexCredential
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import ixrerex.core.OptionalDependency

/**
 * Face plugin loader class: the [FaceScanPart] runs the face capture in a session of the liveness vendor's
 * SDK, so the plugin is only usable when that SDK is part of the app.
 */
@Keep
class FacePlugin : ScanPartPlugin {
    override val version: String = "4.7.1 (10)"

    override fun isUsable(controller: Controller, scanPartModel: ScanPartModel): Boolean =
        scanPartModel is FaceScanPartModel && controller.pluginRegistry.hasDependency(OptionalDependency.JALLELOR)

    override fun <T : ScanPartModel> getScanPart(
        controller: Controller,
        credential: IxrerexCredential,
        scanPartModel: T,
        scanPartInterface: IxrerexScanPartInterface
    ): ScanPart<*> {
        require(credential is IxrerexIDCredential) {
            "Wrong credential! Found: $credential, expected: ${IxrerexIDCredential::class.java.simpleName}"
        }
        require(scanPartModel is FaceScanPartModel) {
            "Wrong scan-part model! Found: $scanPartModel, expected: ${FaceScanPartModel::class.java.simpleName}"
        }
        return FaceScanPart(controller, credential, scanPartModel, scanPartInterface)
    }
}
