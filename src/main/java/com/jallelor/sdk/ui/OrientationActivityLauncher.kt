/*
 * Starts the full-screen activity that matches the configured UI orientation, with one activity
 * class for each orientation value.
 */
package com.jallelor.sdk.ui

import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import com.jallelor.sdk.claim.AssuranceType
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.launcher.Launcher
import com.jallelor.sdk.impl.ui.FullLandscapeActivity
import com.jallelor.sdk.impl.ui.FullPortraitActivity
import com.jallelor.sdk.impl.ui.FullReverseLandscapeActivity
import com.jallelor.sdk.impl.ui.FullReversePortraitActivity
import com.jallelor.sdk.scanner.ClientOptions
import com.jallelor.sdk.utils.BaseCoroutineScope

internal class OrientationActivityLauncher(
    private val context: Context,
    private val options: ClientOptions,
    private val surfaceTexture: SurfaceTexture?
) : BaseCoroutineScope(), Launcher {


    override fun launchActivity(assuranceType: AssuranceType) {
        // Liveness with a preview surface texture is rejected here, before any activity starts.
        if (assuranceType == AssuranceType.LIVENESS && surfaceTexture != null) {
            throw NotImplementedError()
        }

        val orientation = options.uiOptions.orientation
        // This when has no else branch, so it must cover every Orientation value to compile, and
        // any new value needs its own branch here.
        val activity = when (orientation) {
            Orientation.PORTRAIT -> FullPortraitActivity::class.java
            Orientation.LANDSCAPE -> FullLandscapeActivity::class.java
            Orientation.REVERSE_PORTRAIT -> FullReversePortraitActivity::class.java
            Orientation.REVERSE_LANDSCAPE -> FullReverseLandscapeActivity::class.java
        }

        Intent(context, activity).apply {
            // NEW_TASK allows starting the activity from a context that is not an Activity, such
            // as an application context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }.run(context::startActivity)
    }
}
