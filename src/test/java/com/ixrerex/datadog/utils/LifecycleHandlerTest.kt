/*
 * Checks LifecycleHandler: initialize returns a proxy whose application context takes lifecycle
 * callbacks, and bind forwards the bound activity's lifecycle to them. The recorder logs each
 * callback as name:hashCode, so the tests can check both the order of callbacks and which activity
 * sent each one. Binding a second activity first replays pause, stop and destroy for the first,
 * and release ends the forwarding.
 */
package com.ixrerex.datadog.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Datadog bridge: the SDK activity's lifecycle replayed to the callbacks registered on the proxy application. */
@RunWith(RobolectricTestRunner::class)
class LifecycleHandlerTest {
    /**
     * Filled by the recorder and cleared between phases, so each assertion sees only the callbacks
     * of one phase.
     */
    private val seen = mutableListOf<String>()

    private val recorder = object : Application.ActivityLifecycleCallbacks {
        fun add(name: String, activity: Activity) {
            // The hash code tells the two activity instances apart in the log.
            seen += "$name:${activity.hashCode()}"
        }
        override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) = add("preCreated", activity)
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = add("created", activity)
        override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) = add("postCreated", activity)
        override fun onActivityStarted(activity: Activity) = add("started", activity)
        override fun onActivityResumed(activity: Activity) = add("resumed", activity)
        override fun onActivityPaused(activity: Activity) = add("paused", activity)
        override fun onActivityStopped(activity: Activity) = add("stopped", activity)
        // Returns Unit without recording, so saved state never appears in the lists.
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        override fun onActivityDestroyed(activity: Activity) = add("destroyed", activity)
    }

    /**
     * Drops the hash part and keeps only the callback names.
     */
    private fun names() = seen.map { it.substringBefore(':') }

    @Test
    fun activityLifecycleIsReplayedToTheProxysCallbacks() {
        val handler = LifecycleHandler()
        val proxy = handler.initialize(RuntimeEnvironment.getApplication())
        (proxy.applicationContext as Application).registerActivityLifecycleCallbacks(recorder)

        // bound after it resumed: the new observer is brought up to the activity's state
        val first = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        handler.bind(first.get(), false)
        // The pre- and post-created callbacks are replayed too, not only the five core states.
        assertEquals(listOf("preCreated", "created", "postCreated", "started", "resumed"), names())

        // a second activity: the first is torn down before the second comes up
        seen.clear()
        val second = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        handler.bind(second.get(), false)
        assertEquals(listOf("paused", "stopped", "destroyed", "preCreated", "created", "postCreated", "started", "resumed"), names())
        // Index 0 is the first activity's pause, and index 3 is the second activity's preCreated.
        assertEquals(first.get().hashCode().toString(), seen[0].substringAfter(':'))
        assertEquals(second.get().hashCode().toString(), seen[3].substringAfter(':'))

        // the real lifecycle goes on to the callbacks, and nothing after release
        seen.clear()
        second.pause()
        // After binding, a real pause of the activity reaches the callbacks directly.
        assertEquals(listOf("paused"), names())
        handler.release()
        second.stop().destroy()
        // Although release comes before the activity's own stop and destroy, stopped and destroyed
        // each appear exactly once after paused.
        assertEquals(listOf("paused", "stopped", "destroyed"), names())
    }
}
