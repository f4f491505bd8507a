package com.jallelor.sdk.static_

import android.content.Context
import com.jallelor.sdk.host.ContextHost
import com.jallelor.sdk.contract.KeyStore
import com.jallelor.sdk.scanner.KeyStoreSigner

internal class AppComponentImpl(override val context: Context) : ContextHost {
    /**
     * Each read builds a new KeyStoreSigner. No instance is cached.
     */
    override val session: KeyStore
        get() = KeyStoreSigner(context)
}
