package com.ixrerex.core

import android.content.Context
import com.ixrerex.commons.log.Log
import com.ixrerex.core.models.AuthorizationModel
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.network.BackendManager
import com.ixrerex.core.network.PinningTrustManager
import com.ixrerex.core.persistence.DataManager
import com.ixrerex.core.plugins.ScanPartPlugin
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.sdk.credentials.IxrerexCredential
import com.ixrerex.sdk.enums.IxrerexDataCenter
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import ixrerex.core.ApiCallSettings
import ixrerex.core.DefaultPluginRegistry
import ixrerex.core.PluginRegistry
import ixrerex.core.PluginType
import ixrerex.core.ServerEndpoint
import ixrerex.core.Tls12SocketFactory
import java.net.URI
import pinning.KeyPinningConfig

/**
 * A session of the SDK: the host's context, its authorization token and data center, the session's
 * models and the backend manager. It creates the scan parts of a credential through the plugins and
 * passes backend errors on to the host.
 */
class Controller @JvmOverloads constructor(
    context: Context,
    token: String,
    val dataCenter: IxrerexDataCenter,
    private val errorListener: (Throwable?, Class<*>) -> Unit = { _, _ -> },
    val pluginRegistry: PluginRegistry = DefaultPluginRegistry(),
) {
    val context: Context = context.applicationContext ?: context
    val authorizationModel = AuthorizationModel(token)
    val dataManager = DataManager()
    val backendManager: BackendManager

    init {
        ServerEndpoint.setDataCenter(dataCenter)
        val host = URI(ServerEndpoint.getBaseUrl()).host
        val trustManager = PinningTrustManager(host, KeyPinningConfig.fromSettings(host))
        backendManager = BackendManager(
            ApiCallSettings(dataManager, authorizationModel, Tls12SocketFactory(arrayOf(trustManager)), USER_AGENT)
        )
    }

    /** The scan part of the credential that the plugin of this type creates, after the plugin's checks. */
    fun getScanPart(
        pluginType: PluginType,
        credential: IxrerexCredential,
        scanPartModel: ScanPartModel,
        scanPartInterface: IxrerexScanPartInterface
    ): ScanPart<*> {
        val plugin = pluginRegistry.getPlugin<ScanPartPlugin>(pluginType)
        // preload fetches what isUsable checks (the NFC plugin's certificates, DocFinder's model)
        plugin.preload(this)
        check(plugin.isUsable(this, scanPartModel)) { "Plugin $pluginType cannot be used for $scanPartModel" }
        return plugin.getScanPart(this, credential, scanPartModel, scanPartInterface)
    }

    fun onError(throwable: Throwable?, call: Class<*>) {
        Log.w(TAG, "Error in ${call.simpleName}", throwable)
        errorListener(throwable, call)
    }

    fun release() {
        backendManager.release()
        pluginRegistry.release()
        dataManager.clear()
    }

    companion object {
        private const val TAG = "Controller"
        const val USER_AGENT = "IxrerexMobileSDK/4.7.1 (10) Android"
    }
}
