/*
 * Builds a WebViewModel from the saved-state handle, application, token, data center and flags
 * given to the factory; null default arguments mean the handle holds only restored state.
 */
package ixrerex.dui

import android.app.Application
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner

import com.ixrerex.sdk.enums.IxrerexDataCenter

/**
 * ViewModel factory for the [WebViewModel].
 *
 * [owner] [SavedStateRegistryOwner] that will be used to construct the [SavedStateHandle] in [create]
 */
internal class WebViewModelFactory(
    private val owner: SavedStateRegistryOwner,
    private var token: String,
    private var datacenter: IxrerexDataCenter,
    private var flags: Int,
    private val application: Application,
) : AbstractSavedStateViewModelFactory(owner, null) {

    override fun <T : ViewModel> create(
        key: String,
        modelClass: Class<T>,
        handle: SavedStateHandle
    ): T {
        // key and modelClass are unused: every request yields a WebViewModel, cast unchecked to T,
        // so the caller's class must accept it.
        @Suppress("UNCHECKED_CAST")
        return WebViewModel(
            handle,
            application,
            token,
            datacenter,
            flags
        ) as T
    }
}
