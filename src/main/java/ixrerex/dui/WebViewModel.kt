package ixrerex.dui

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.ixrerex.sdk.enums.IxrerexDataCenter
import ixrerex.core.ServerEndpoint

/**
 * The hosted web flow's state: its address on the data center's backend with the token and flags, kept in
 * the saved state so a recreated screen loads the same flow.
 */
internal class WebViewModel(
    private val handle: SavedStateHandle,
    application: Application,
    token: String,
    datacenter: IxrerexDataCenter,
    flags: Int,
) : ViewModel() {

    val url: String

    init {
        if (!handle.contains(KEY_URL)) {
            handle.set(KEY_URL, ServerEndpoint.getBaseUrl(datacenter) + "web?token=$token&flags=$flags")
        }
        url = handle.get<String>(KEY_URL)!!
    }

    companion object {
        const val KEY_URL = "url"
    }
}
