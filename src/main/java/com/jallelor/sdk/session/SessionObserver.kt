package com.jallelor.sdk.session

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.util.Size
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.claim.Claim
import com.jallelor.sdk.device.Haptics
import com.jallelor.sdk.encoder.stats.Summary
import com.jallelor.sdk.events.ViewEvent
import com.jallelor.sdk.face.FaceEvent
import com.jallelor.sdk.impl.ui.FullScreenActivity
import com.jallelor.sdk.options.Options.DisplayConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import com.jallelor.sdk.logging.Logger

/** The running session as the capture screen sees it: what to show, and where to report. */
internal interface SessionObserver {
    val claimFlow: StateFlow<Claim?>
    val displayConfig: DisplayConfig
    val cameraInfoFlow: StateFlow<CameraInfo?>
    /** Takes the preview texture the camera draws into; null stops the camera. */
    val frameSizeFlow: MutableSharedFlow<SurfaceTexture?>
    val screenSizeFlow: FlowCollector<Size?>
    val displayOrientationFlow: FlowCollector<Orientation?>
    val relativeOrientationFlow: FlowCollector<Orientation?>
    val frameRateFlow: FlowCollector<Summary>
    val statsFlow: Flow<String>
    val faceEventFlow: Flow<FaceEvent>
    val qualityFlow: Flow<Double?>
    val promptStateFlow: Flow<FullScreenActivity.PromptState>
    val flashingFlow: Flow<Any>
    /** The colour of each GPA flash. */
    val flashColorFlow: Flow<Int>
    val closeFlow: Flow<Any>
    val completedFlow: Flow<Boolean>
    val inactivityTimerFlow: Flow<Boolean>
    val histogramFlow: Flow<Bitmap?>
    val debugTextFlow: Flow<String?>
    val hapticsFlow: Flow<Haptics.Pattern>
    val resultFlow: FlowCollector<ViewEvent>
    val countdownFinishedFlow: FlowCollector<Unit>
    /** The session's log level. */
    val logger: Logger
}
