package com.ixrerex.digitalidentity

import androidx.annotation.Keep
import com.ixrerex.core.Controller
import com.ixrerex.core.models.DigitalIdScanPartModel
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.plugins.ScanPartPlugin
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.sdk.credentials.IxrerexCredential
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import ixrerex.digitalidentity.DigitalIdScanPart

/**
 * Digital-Identity plugin loader class for the SDK.
 *
 *
 * This is the plugin loader class that forwards the configured [DigitalIdScanPart]
 * instance to the SDK.
 *
 * @see DigitalIdScanPart
 * @see ScanPartPlugin
 */
@Keep
class DigitalIdentityPlugin : ScanPartPlugin {
    /**
     * @inheritDoc
     */
    override val version: String = "4.7.1 (10)"

    /**
     * @inheritDoc
     * @return An instance of [DigitalIdScanPart]
     * @see DigitalIdScanPart
     */
    override fun <T : ScanPartModel> getScanPart(
        controller: Controller,
        credential: IxrerexCredential,
        scanPartModel: T,
        scanPartInterface: IxrerexScanPartInterface
    ): ScanPart<*> {
        // Throws IllegalArgumentException naming the received credential; on success, smart-casts
        // credential to IxrerexIDCredential for the constructor below.
        require(credential is IxrerexIDCredential) {
            ("Wrong credential! Found: " + credential
                    + ", expected: "
                    + IxrerexIDCredential::class.java.simpleName)
        }
        // Throws IllegalArgumentException naming the received model; on success, smart-casts it to
        // DigitalIdScanPartModel.
        require(scanPartModel is DigitalIdScanPartModel) {
            ("Wrong scan-part model! Found: " + scanPartModel
                    + ", expected: "
                    + DigitalIdScanPartModel::class.java.simpleName)
        }

        // The two require checks above are what let this call type-check without explicit casts.
        return DigitalIdScanPart(controller, credential, scanPartModel, scanPartInterface)
    }
}
