/*
 * Forwards one AppCompatActivity's androidx lifecycle events to the activity callbacks held by a
 * ProxyApplication, sending each event as its pre, main and post callback. initialize creates that
 * ProxyApplication, and bind attaches the handler as an observer of an activity it holds only
 * weakly. restore replays startup events up to the activity's current state. unbind removes the
 * observer and replays the matching shutdown events on the UI thread, so callbacks see a balanced
 * sequence when the bound activity changes or the handler is released.
 */
package com.ixrerex.datadog.utils

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.lang.ref.WeakReference
import ixrerex.datadog.ProxyApplication
import ixrerex.datadog.ProxyContext

internal class LifecycleHandler : DefaultLifecycleObserver {

    /**
     * Null until initialize and again after release; while it is null, every lifecycle event is
     * dropped.
     */
    private var datadog: ProxyApplication? = null
    /**
     * Held weakly so the handler never keeps a finished activity alive; once the reference is
     * cleared, every event method does nothing.
     */
    private var activityRef: WeakReference<AppCompatActivity>? = null

    @Synchronized
    fun initialize(applicationContext: Context): ProxyContext {
        // Each call replaces the held ProxyApplication, so callbacks on an earlier one stop
        // getting events.
        ProxyApplication(applicationContext).let {
            datadog = it
            return ProxyContext(it)
        }
    }

    private fun unbind() {
        activityRef?.get()?.also { activity ->
            activity.runOnUiThread {
                dispatchTeardown(activity, this)
            }
        }
    }

    @Synchronized
    fun bind(activity: AppCompatActivity, forceRestore: Boolean) {
        // Binding the same activity again skips the teardown replay, while a different activity
        // first tears down the old one, if it is still reachable.
        if (activityRef?.get() != activity) {
            unbind()
            activityRef = WeakReference(activity)
        }

        // LifecycleRegistry ignores an observer that is already added, so binding the same
        // activity twice does not register it twice.
        activity.lifecycle.addObserver(this)

        if (forceRestore) {
            restore()
        }
    }

    /**
     * runOnUiThread runs the replay at once on the UI thread and posts it from any other thread.
     */
    fun restore() {
        activityRef?.get()?.also { activity ->
            activity.runOnUiThread {
                dispatchRestore(activity, this)
            }
        }
    }

    @Synchronized
    fun release() {
        unbind()

        // With both fields cleared, later events are dropped until bind and initialize run again.
        activityRef = null
        datadog = null
    }

    @Synchronized
    fun refresh() {
        // Replays only while the weak reference still resolves to an activity.
        if (activityRef?.get() != null) {
            restore()
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)

        activityRef?.get()?.also { activity ->
            datadog?.forEachCallback {
                it.onActivityPreCreated(activity, null)
                // The observer has no saved-state Bundle, so null is passed to every created
                // callback.
                it.onActivityCreated(activity, null)
                it.onActivityPostCreated(activity, null)
            }
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)

        activityRef?.get()?.also { activity ->
            datadog?.forEachCallback {
                it.onActivityPreStarted(activity)
                it.onActivityStarted(activity)
                it.onActivityPostStarted(activity)
            }
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)

        activityRef?.get()?.also { activity ->
            datadog?.forEachCallback {
                it.onActivityPreResumed(activity)
                it.onActivityResumed(activity)
                it.onActivityPostResumed(activity)
            }
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        activityRef?.get()?.also { activity ->
            datadog?.forEachCallback {
                it.onActivityPrePaused(activity)
                it.onActivityPaused(activity)
                it.onActivityPostPaused(activity)
            }

            super.onPause(owner)
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        activityRef?.get()?.also { activity ->
            datadog?.forEachCallback {
                it.onActivityPreStopped(activity)
                it.onActivityStopped(activity)
                it.onActivityPostStopped(activity)
            }

            super.onStop(owner)
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        activityRef?.get()?.also { activity ->
            datadog?.forEachCallback {
                it.onActivityPreDestroyed(activity)
                it.onActivityDestroyed(activity)
                it.onActivityPostDestroyed(activity)
            }

            super.onDestroy(owner)
        }
    }

    companion object {

        // Detaches the handler and replays the shutdown events matching the activity's current state.
        private fun dispatchTeardown(activity: AppCompatActivity, handler: LifecycleHandler) {
            // The observer is removed first, so the registry itself sends no further events to
            // this handler and only the direct calls below reach it.
            with(activity.lifecycle) {
                removeObserver(handler)
                // Example: a RESUMED activity replays pause, stop and destroy; a CREATED one
                // replays only destroy; INITIALIZED or DESTROYED replays nothing.
                currentState.also {
                    if (it.isAtLeast(Lifecycle.State.RESUMED)) {
                        handler.onPause(activity)
                    }
                    if (it.isAtLeast(Lifecycle.State.STARTED)) {
                        handler.onStop(activity)
                    }
                    if (it.isAtLeast(Lifecycle.State.CREATED)) {
                        handler.onDestroy(activity)
                    }
                }
            }
        }

        // Replays the startup events up to the activity's current state.
        private fun dispatchRestore(activity: AppCompatActivity, handler: LifecycleHandler) {
            // Example: a STARTED activity replays create and start but not resume.
            activity.lifecycle.currentState.also {
                if (it.isAtLeast(Lifecycle.State.CREATED)) {
                    handler.onCreate(activity)
                }
                if (it.isAtLeast(Lifecycle.State.STARTED)) {
                    handler.onStart(activity)
                }
                if (it.isAtLeast(Lifecycle.State.RESUMED)) {
                    handler.onResume(activity)
                }
            }
        }
    }
}
