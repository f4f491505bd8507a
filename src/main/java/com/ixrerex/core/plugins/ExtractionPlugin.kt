package com.ixrerex.core.plugins

import com.ixrerex.core.MobileContext
import com.ixrerex.core.extraction.ExtractionClient
import com.ixrerex.core.overlay.Overlay

/** A plugin that extracts data from camera frames, with the overlay drawn over the preview. */
interface ExtractionPlugin : Plugin {
    fun getExtractionClient(mobileContext: MobileContext): ExtractionClient

    fun getOverlay(mobileContext: MobileContext): Overlay
}
