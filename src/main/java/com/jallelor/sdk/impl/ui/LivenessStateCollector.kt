/*
 * Maps each liveness state onto the activity's prompt, haptics and debug overlay, switching to the
 * main thread for every emission. Unknown is ignored. A successful finish stops the inactivity
 * timer, shows the finish prompt and plays the completed vibration. A failed finish cycles the
 * prompt through stop scan and back to scan. Debug overlay states fill in and show the overlay
 * view, while the hide state collapses it with GONE.
 */
package com.jallelor.sdk.impl.ui

import android.view.View
import com.jallelor.sdk.device.Haptics
import com.jallelor.sdk.impl.ui.FullScreenActivity.PromptState
import com.jallelor.sdk.model.LivenessState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class LivenessStateCollector(
    private val scope: CoroutineScope,
    private val activity: FullScreenActivity,
) : FlowCollector<LivenessState> {

    override suspend fun emit(value: LivenessState) {
        withContext(Dispatchers.Main) {
            when (value) {
                is LivenessState.Unknown -> {
                    // Do nothing
                }

                is LivenessState.Finished -> {
                    if (value.isSuccess) {
                        activity.stopInactivityTimer()
                        activity.setState(PromptState.LIVENESS_FINISH)
                        activity.vibrator.play(Haptics.Pattern.COMPLETED)
                    } else {
                        // The order matters: stop scan is set first and scan second, so scan ends
                        // up as the current state and scanning restarts.
                        activity.setState(PromptState.LIVENESS_STOP_SCAN)
                        activity.setState(PromptState.LIVENESS_SCAN)
                    }
                }

                is LivenessState.DebugOverlay -> {
                    with(activity.binding.livenessDebugOverlay) {
                        visibility = View.VISIBLE
                        setFaceBounds(value.faceBounds)
                        setGazeVector(value.gazeVector)
                        setLandmarks(value.landmarks)
                        setHeadPose(value.headPose)
                        // Refreshes only after all four setters have run, so the overlay picks up
                        // the complete new set of values.
                        refresh()
                    }
                }

                is LivenessState.HideDebugOverlay -> {
                    activity.binding.livenessDebugOverlay.visibility = View.GONE
                }

                is LivenessState.FaceFound -> {
                    activity.vibrator.play(Haptics.Pattern.FACE_FOUND)
                }

                is LivenessState.SupplementaryFrame -> {
                    activity.setState(PromptState.LIVENESS_SUPPLEMENTARY_FRAME)
                }
            }
        }
    }
}
