/*
 * Extraction plugin for document corner finding that builds a DocFinderClient and a CornerOverlay.
 * It reports whether the corner detection feature model is known and docFinder is enabled. preload
 * fetches the corner model from the configured CDN, and fetches the classifier model only when
 * analytics are on. Each load logs an analytics event when the model comes from bundled assets.
 */
package com.ixrerex.core.extraction.docfinder

import androidx.annotation.Keep

import com.ixrerex.analytics.Analytics
import com.ixrerex.analytics.MobileEvents
import com.ixrerex.core.Controller
import com.ixrerex.core.MobileContext
import com.ixrerex.core.cdn.CDNFeatureModel
import com.ixrerex.core.extraction.ExtractionClient
import com.ixrerex.core.models.ExtractionModeModel
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.models.SettingsModel
import com.ixrerex.core.overlay.Overlay
import com.ixrerex.core.plugins.ExtractionPlugin

import ixrerex.docfinder.CornerOverlay
import ixrerex.docfinder.DocFinderClient

@Keep
class DocFinderPlugin : ExtractionPlugin {

    companion object {
        /**
         * Keys used to load feature models in CDNFeatureModel and to look them up there.
         */
        const val CLASSIFIER_MODEL = "classifierOnDeviceV2"
        const val CORNER_DETECTION_MODEL = "docfinderModel"
    }

    override val version = "4.7.1 (10)"

    override fun getExtractionClient(mobileContext: MobileContext): ExtractionClient {
        return DocFinderClient(mobileContext)
    }

    override fun getOverlay(mobileContext: MobileContext): Overlay {
        return CornerOverlay(mobileContext)
    }

    override fun isUsable(controller: Controller, scanPartModel: ScanPartModel): Boolean {
        var usable = true
        // usable only if the model is available and docFinder is enabled
        if (!(controller.dataManager[CDNFeatureModel::class.java].has(CORNER_DETECTION_MODEL) &&
                controller.dataManager[ExtractionModeModel::class.java].docFinderEnabled)
        ) {
            // The event is logged on every call that finds the plugin unusable, so repeated checks
            // log repeated events.
            usable = false
            Analytics.add(MobileEvents.misc("docFinderModelNotAvailable"))
        }
        return usable
    }

    override fun preload(controller: Controller) {
        super.preload(controller)

        val settingsModel = controller.dataManager[SettingsModel::class.java]
        // preload feature Model
        val featureModel = controller.dataManager[CDNFeatureModel::class.java]
        featureModel.load(CORNER_DETECTION_MODEL, settingsModel.cdn)

        val bundledModel = featureModel[CORNER_DETECTION_MODEL]
        // The lookup may return null; then == true is false and no event is logged.
        if (bundledModel?.isAssetFile == true) {
            Analytics.add(MobileEvents.misc("docFinderInBundle"))
        }
        // The classifier model is loaded only when analytics are enabled, and otherwise it is
        // never fetched here.
        val analyticsEnabled = controller.dataManager[SettingsModel::class.java].isAnalyticsEnabled
        if (analyticsEnabled) {
            featureModel.load(CLASSIFIER_MODEL, settingsModel.cdn)
            val bundledClassifier = featureModel[CLASSIFIER_MODEL]
            if (bundledClassifier?.isAssetFile == true) {
                Analytics.add(MobileEvents.misc("classifierOnDeviceInBundle"))
            }
        }
    }

    override fun unload() {
        super.unload()
    }

}
