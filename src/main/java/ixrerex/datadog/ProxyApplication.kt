/*
 * Wraps a given context in an Application whose base is that context's application context. It
 * also keeps its own copy of every registered activity lifecycle callback, so forEachCallback can
 * replay a lifecycle event to each one.
 */
package ixrerex.datadog

import android.app.Application
import android.content.Context

internal class ProxyApplication(context: Context) : Application() {

    private val activityCallbacks =
        mutableListOf<ActivityLifecycleCallbacks>()

    init {
        attachBaseContext(context.applicationContext)
    }

    fun forEachCallback(call: (ActivityLifecycleCallbacks) -> Unit) {
        for (
            it
            in
            activityCallbacks
        ) {
            call(it)
        }
    }

    override fun registerActivityLifecycleCallbacks(callback: ActivityLifecycleCallbacks) {
        super.registerActivityLifecycleCallbacks(callback)
        // Mirrors the framework registration. A callback added twice appears twice, and each
        // unregister removes only one entry.
        activityCallbacks.add(callback)
    }

    override fun unregisterActivityLifecycleCallbacks(callback: ActivityLifecycleCallbacks) {
        super.unregisterActivityLifecycleCallbacks(callback)
        activityCallbacks.remove(callback)
    }
}
