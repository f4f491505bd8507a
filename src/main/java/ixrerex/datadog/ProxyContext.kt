/*
 * Wraps a ProxyApplication and reports that ProxyApplication itself as the application context.
 */
package ixrerex.datadog

import android.content.Context
import android.content.ContextWrapper

internal class ProxyContext(proxyApplication: ProxyApplication) : ContextWrapper(proxyApplication) {

    override fun getApplicationContext(): Context = baseContext
}
