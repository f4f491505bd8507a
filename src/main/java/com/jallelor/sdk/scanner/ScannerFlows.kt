/*
 * Adapts the scanner's internal flows to the SessionObserver interface the screen talks to.
 * Outward flows are built by filtering and mapping the constructor's action, state and report
 * flows into the shapes the screen expects. Inward FlowCollectors write what the screen reports
 * straight into the mutable flows. Most members are getters, so each access builds a fresh flow
 * chain over the same shared sources, while screenSizeFlow and countdownFinishedFlow are created
 * once at construction.
 */
package com.jallelor.sdk.scanner

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.util.Size
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.claim.AssuranceType
import com.jallelor.sdk.claim.Claim
import com.jallelor.sdk.core.FlashColor
import com.jallelor.sdk.core.GpaViewAction
import com.jallelor.sdk.core.GpaViewEvent
import com.jallelor.sdk.device.Haptics
import com.jallelor.sdk.encoder.stats.Summary
import com.jallelor.sdk.events.ScannerEvent
import com.jallelor.sdk.events.ViewEvent
import com.jallelor.sdk.face.FaceEvent
import com.jallelor.sdk.impl.ui.FullScreenActivity.PromptState
import com.jallelor.sdk.options.Options
import com.jallelor.sdk.pipeline.CropRequest
import com.jallelor.sdk.pipeline.ScanProgress
import com.jallelor.sdk.session.SessionObserver
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge
import com.jallelor.sdk.logging.AndroidLogger
import com.jallelor.sdk.logging.Logger

/**
 * The opt-in is needed for flatMapLatest in faceEventFlow, which kotlinx.coroutines marks as
 * experimental.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal class ScannerFlows(
    val sessionOptionsUI: Options.DisplayConfig,
    val rendererTexture: MutableSharedFlow<SurfaceTexture?>,
    val cameraInfo: StateFlow<CameraInfo?>,
    val cameraPreviewSize: StateFlow<Size?>,
    val rendererHeight: MutableSharedFlow<Size?>,
    val claimResponse: StateFlow<Claim?>,
    val displayOrientation: MutableStateFlow<Orientation?>,
    val relativeOrientation: MutableStateFlow<Orientation?>,
    val rendererFPS: MutableStateFlow<Summary>,
    val rendererDisplay: MutableStateFlow<Size?>,
    val cropRectLA: SharedFlow<CropRequest?>,
    val gpaViewState: StateFlow<FaceEvent?>,
    val laViewState: StateFlow<FaceEvent?>,
    val gpaViewEvents: MutableSharedFlow<GpaViewEvent>,
    val gpaViewActions: SharedFlow<GpaViewAction>,
    val gpaViewFlashWithColor: SharedFlow<FlashColor>,
    val laViewActions: SharedFlow<ScannerEvent>,
    val laProcessProgress: SharedFlow<ScanProgress>,
    val viewActions: SharedFlow<ScannerEvent>,
    val viewEvents: MutableSharedFlow<ViewEvent>,
    val debugReport: StateFlow<String?>
) : SessionObserver {
    override val logger: Logger = AndroidLogger()

    // The screen's view of these flows.
    override val claimFlow get() = claimResponse
    override val displayConfig get() = sessionOptionsUI
    override val cameraInfoFlow get() = cameraInfo
    override val frameSizeFlow get() = rendererTexture
    /**
     * Each size goes to rendererDisplay first and then to rendererHeight; the second emit starts
     * only after the first one returns.
     */
    override val screenSizeFlow = FlowCollector<Size?> { rendererDisplay.emit(it); rendererHeight.emit(it) }
    /**
     * These collectors are the mutable flows themselves, so a value the screen emits becomes that
     * flow's current value, and a state flow ignores a value equal to the one it already holds.
     */
    override val displayOrientationFlow: FlowCollector<Orientation?> get() = displayOrientation
    override val relativeOrientationFlow: FlowCollector<Orientation?> get() = relativeOrientation
    override val frameRateFlow: FlowCollector<Summary> get() = rendererFPS
    /**
     * Null reports are filtered out here, while debugTextFlow passes them through.
     */
    override val statsFlow: Flow<String> get() = debugReport.filterNotNull()
    /** The scanner of the claim's type speaks: GPA's lighting and pose, or LA's face path. */
    override val faceEventFlow: Flow<FaceEvent>
        get() = claimResponse.filterNotNull().flatMapLatest { if (it.assuranceType == AssuranceType.LIVENESS) laViewState else gpaViewState }.filterNotNull()
    /**
     * The quality taken from each Diagnostics action may itself be null.
     */
    override val qualityFlow: Flow<Double?> get() = gpaViewActions.filterIsInstance<GpaViewAction.Diagnostics>().map { it.quality }
    /**
     * Merges prompts from both scanners: a GPA CaptureFrame becomes GPA_SUPPLEMENTARY_FRAME, an LA
     * Active with isGuiding true becomes LIVENESS_SCAN, and Processing becomes
     * LIVENESS_SUPPLEMENTARY_FRAME. Everything else, including Active with isGuiding false, is
     * dropped by mapNotNull.
     */
    override val promptStateFlow: Flow<PromptState>
        get() = merge(
            gpaViewActions.filterIsInstance<GpaViewAction.CaptureFrame>().map { PromptState.GPA_SUPPLEMENTARY_FRAME },
            laViewActions.mapNotNull {
                when (it) {
                    is ScannerEvent.Active -> if (it.isGuiding) PromptState.LIVENESS_SCAN else null
                    is ScannerEvent.Processing -> PromptState.LIVENESS_SUPPLEMENTARY_FRAME
                    else -> null
                }
            })
    override val flashingFlow: Flow<Any> get() = gpaViewActions.filterIsInstance<GpaViewAction.StartFlashing>()
    override val flashColorFlow: Flow<Int> get() = gpaViewFlashWithColor.map { it.color }
    /**
     * Every event on viewActions is forwarded unfiltered.
     */
    override val closeFlow: Flow<Any> get() = viewActions
    /**
     * Only Finished events pass, so this flow only ever emits true.
     */
    override val completedFlow: Flow<Boolean> get() = laViewActions.filterIsInstance<ScannerEvent.Finished>().map { true }
    /** Each guided frame restarts the screen's inactivity timer; the end of guidance stops it. */
    override val inactivityTimerFlow: Flow<Boolean> get() = laViewActions.filterIsInstance<ScannerEvent.Active>().map { it.isGuiding }
    /**
     * Completes without emitting, so the screen never receives a histogram.
     */
    override val histogramFlow: Flow<Bitmap?> get() = emptyFlow()
    override val debugTextFlow: Flow<String?> get() = debugReport
    /**
     * Each Ready event yields one FACE_FOUND haptic pattern.
     */
    override val hapticsFlow: Flow<Haptics.Pattern> get() = laViewActions.filterIsInstance<ScannerEvent.Ready>().map { Haptics.Pattern.FACE_FOUND }
    override val resultFlow: FlowCollector<ViewEvent> get() = viewEvents
    /**
     * Each countdown signal from the screen becomes one COUNTDOWN_COMPLETE event on gpaViewEvents.
     */
    override val countdownFinishedFlow = FlowCollector<Unit> { gpaViewEvents.emit(GpaViewEvent.COUNTDOWN_COMPLETE) }
}
