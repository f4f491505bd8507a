package com.ixrerex.core.plugins

import com.ixrerex.core.Controller
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.sdk.credentials.IxrerexCredential
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface

/** A plugin the SDK loads by class name (see ixrerex.core.PluginType). */
interface Plugin {
    val version: String

    /** Whether the plugin can serve this scan part on this device and session. */
    fun isUsable(controller: Controller, scanPartModel: ScanPartModel): Boolean = true

    fun preload(controller: Controller) {}

    fun unload() {}
}

/** A plugin that creates the scan part of a credential. */
interface ScanPartPlugin : Plugin {
    fun <T : ScanPartModel> getScanPart(
        controller: Controller,
        credential: IxrerexCredential,
        scanPartModel: T,
        scanPartInterface: IxrerexScanPartInterface
    ): ScanPart<*>
}
