/*
 * Extraction plugin that supplies a BarcodeVisionClient as its extraction client and a
 * JVisionOverlay with center crop as its overlay. Usability checks, preloading and unloading go
 * straight to the ExtractionPlugin defaults.
 */
package com.ixrerex.core.extraction.barcode.vision

import com.ixrerex.core.Controller
import com.ixrerex.core.MobileContext
import com.ixrerex.core.extraction.ExtractionClient
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.overlay.JVisionOverlay
import com.ixrerex.core.overlay.Overlay
import com.ixrerex.core.plugins.ExtractionPlugin

import ixrerex.barcode_vision.BarcodeVisionClient

class BarcodeVisionPlugin : ExtractionPlugin {
    override val version = "4.7.1 (10)"

    override fun getExtractionClient(mobileContext: MobileContext): ExtractionClient {
        return BarcodeVisionClient(mobileContext)
    }

    override fun getOverlay(mobileContext: MobileContext): Overlay {
        return JVisionOverlay(mobileContext).apply {
            // Center crop is turned on for each new overlay, and apply returns that same overlay
            // after setting it.
            useCenterCrop = true
        }
    }

    override fun isUsable(controller: Controller, model: ScanPartModel): Boolean {
        return super.isUsable(controller, model)
    }

    override fun preload(controller: Controller) {
        super.preload(controller)
    }

    override fun unload() {
        super.unload()
    }
}
