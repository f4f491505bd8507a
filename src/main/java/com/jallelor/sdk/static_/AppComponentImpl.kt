/*
 * Hands out the Android context it was built with, and a new KeyStoreSigner over that context on
 * every getKeyStore call.
 */
package com.jallelor.sdk.static_

import android.content.Context
import com.jallelor.sdk.host.ContextHost
import com.jallelor.sdk.contract.KeyStore
import com.jallelor.sdk.scanner.KeyStoreSigner

internal class AppComponentImpl(private val context: Context) : ContextHost {
    override fun getContext(): Context = context

    override fun getKeyStore(): KeyStore = KeyStoreSigner(context)
}
