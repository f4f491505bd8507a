/*
 * Wraps a frame processor and a light meter behind the Detector interface. In init, one coroutine
 * rebuilds the processor whenever the combined camera config and claim flow emits, and another
 * hands Settings, FaceScale and Running commands to the processor that exists at that moment.
 * Frame queries delegate to that processor and return null until it exists, while the meter runs
 * from construction until doStop. Processor callbacks and coroutine errors are turned into
 * LightingEvents on cameraActions.
 */
package com.jallelor.sdk.impl

import android.content.Context
import android.graphics.Bitmap
import com.jallelor.sdk.cameray.CameraConfig
import com.jallelor.sdk.claim.Claim
import com.jallelor.sdk.core.Command
import com.jallelor.sdk.core.Detector
import com.jallelor.sdk.core.LightingEvent
import com.jallelor.sdk.face.model.FaceFeature
import com.jallelor.sdk.light.LightMeter
import com.jallelor.sdk.quality.DefaultFrameProcessor
import com.jallelor.sdk.quality.FrameProcessor
import com.jallelor.sdk.public_.SessionInfo
import com.jallelor.sdk.state.QualityResult
import com.jallelor.sdk.settings.FrameSettings
import com.jallelor.sdk.utils.BaseCoroutineScope
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

class LightingDetectorImpl(
    private val context: Context,
    private val claimResponse: StateFlow<Claim?>,
    private val cameraActions: MutableSharedFlow<LightingEvent>,
    private val cameraSDK: StateFlow<CameraConfig?>,
    private val lightingActions: Flow<Command>,
    private val deviceProfile: SessionInfo,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
): BaseCoroutineScope(defaultDispatcher), Detector {

    /**
     * Null until both flows have held a non-null value; each rebuild replaces it with a new
     * instance built from a fresh FrameSettings(deviceProfile), not from settings given to the
     * previous one.
     */
    private var frameProcessor: FrameProcessor? = null
    private val lightMeter = LightMeter(context)
    /**
     * emit is suspending while these callbacks are not, so each callback launches a coroutine in
     * this scope to send its event.
     */
    private val legacyListener = object : FrameProcessor.Listener {
        override fun onReset() {
            launch {
                cameraActions.emit(LightingEvent.TakePhotoAndLockExposure)
            }
        }

        override fun onFaceValid(valid: Boolean) {
            launch {
                cameraActions.emit(LightingEvent.SetExposureLocked(valid))
            }
        }
    }

    init {
        launch {
            // Recreate the frame processor whenever both camera and claim are available.
            cameraSDK.filterNotNull().combine(claimResponse.filterNotNull()) { cc,tr ->
            }.collect {
                // The combined pair is ignored; createFrameProcessor re-reads both current values
                // instead.
                createFrameProcessor()
            }
        }
        launch {
            // A command that arrives while no processor exists is skipped by the safe call and not
            // stored for later; other Command types fall to the empty branch.
            lightingActions.collect {
                when (it) {
                    is Command.Settings -> frameProcessor?.setSettings(it.value)
                    is Command.FaceScale -> frameProcessor?.setFaceScale(it.value)
                    is Command.Running -> frameProcessor?.setRunning(it.value)
                    else -> {}
                }
            }
        }
        lightMeter.start()
    }

    private fun createFrameProcessor() {
        val cameraConfig = cameraSDK.value ?: return
        // Either guard returns early and keeps the previous processor if a value went back to null
        // after the combine emitted.
        val claimResponse = claimResponse.value ?: return
        frameProcessor = DefaultFrameProcessor(
            context,
            cameraConfig,
            claimResponse.cameraType,
            legacyListener,
            FrameSettings(deviceProfile),
        )
    }

    override fun processFrame(bitmap: Bitmap, faceFeature: FaceFeature?): QualityResult? = frameProcessor?.processFrame(bitmap, faceFeature)

    override fun getDebugInfo(): String? = frameProcessor?.getDebugInfo()

    override fun getQuality(): Double? = frameProcessor?.getQuality()

    override fun getFaceCrop(): Bitmap? = frameProcessor?.getFaceCrop()

    /**
     * Read from the meter, so this works before any processor exists.
     */
    override fun getLightLevel(): Float = lightMeter.level()

    override fun doStop() {
        lightMeter.stop()
    }

    override fun handleCoroutineException(coroutineContext: CoroutineContext, throwable: Throwable) {
        // tryEmit is used because this handler cannot suspend; whether the event survives a full
        // buffer depends on how the flow was created.
        cameraActions.tryEmit(LightingEvent.Error(throwable))
        super.handleCoroutineException(coroutineContext, throwable)
    }
}
