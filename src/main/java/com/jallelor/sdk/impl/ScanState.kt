package com.jallelor.sdk.impl

import android.graphics.Bitmap
import com.jallelor.sdk.cameray.CameraConfig
import com.jallelor.sdk.claim.Claim
import com.jallelor.sdk.core.StateHolder
import com.jallelor.sdk.encoder.stats.Summary
import kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * StateFlows here keep the latest value, and SharedFlows carry one-off events.
 */
class ScanState(override val currentState: MutableStateFlow<Any?>) : StateHolder {
    override val claim = MutableStateFlow<Claim?>(null)
    override val cameraConfig = MutableStateFlow<CameraConfig?>(null)
    override val faceDetected = MutableStateFlow<Boolean?>(null)
    /**
     * This is declared as a SharedFlow but backed by a StateFlow. It always replays the latest
     * crop to new collectors and ignores a crop equal to the current one.
     */
    override val faceCrop: MutableSharedFlow<Bitmap?> = MutableStateFlow<Bitmap?>(null)
    override val sessionId = MutableStateFlow<String?>(null)
    override val clientId = MutableStateFlow<String?>(null)
    /**
     * This starts non-null with the same preset Summary as exposureSummary, lightingSettings and
     * faceSettings.
     */
    override val lightingSummary = MutableStateFlow<Summary?>(Summary(20.0, 20.0, 20.0, 0))
    override val debugInfo = MutableStateFlow<String?>(null)
    override val quality = MutableStateFlow<Double?>(null)
    override val frameScale = MutableStateFlow<Any?>(null)
    override val lightingValue = MutableStateFlow<Float?>(null)
    override val targetSummary = MutableStateFlow<Any?>(null)
    override val exposureSummary = MutableStateFlow<Summary?>(Summary(20.0, 20.0, 20.0, 0))
    override val runningState = MutableStateFlow<Boolean?>(null)
    override val resetCount = MutableStateFlow<Int?>(null)
    override val faceValid = MutableStateFlow<Boolean?>(null)
    override val lightingSettings = MutableStateFlow<Summary?>(Summary(20.0, 20.0, 20.0, 0))
    override val faceSettings = MutableStateFlow<Summary?>(Summary(20.0, 20.0, 20.0, 0))
    override val cameraSettings = MutableStateFlow<Any?>(null)
    override val lastError = MutableStateFlow<String?>(null)
    override val message = MutableStateFlow("")
    override val timeoutMillis = MutableStateFlow(10000L)
    /**
     * With extra buffer and DROP_OLDEST, emit never suspends and tryEmit always succeeds. A slow
     * collector loses the oldest values instead. With no collectors and no replay, emissions are
     * not kept at all.
     */
    override val frameEvents = MutableSharedFlow<Bitmap?>(extraBufferCapacity = 1, onBufferOverflow = DROP_OLDEST)
    override val lightingEvents = MutableSharedFlow<Float?>(extraBufferCapacity = 1, onBufferOverflow = DROP_OLDEST)
    override val exposureEvents = MutableSharedFlow<Summary?>(extraBufferCapacity = 1, onBufferOverflow = DROP_OLDEST)
    override val settingEvents = MutableSharedFlow<Any?>(extraBufferCapacity = 10, onBufferOverflow = DROP_OLDEST)
    /**
     * The larger buffers (10 or 36) hold more pending events for a slow collector before the
     * oldest are dropped.
     */
    override val runningEvents = MutableSharedFlow<Boolean?>(extraBufferCapacity = 36, onBufferOverflow = DROP_OLDEST)
    override val resetEvents = MutableSharedFlow<Int?>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    override val faceEvents = MutableSharedFlow<Boolean?>(extraBufferCapacity = 36, onBufferOverflow = DROP_OLDEST)
    override val scaleEvents = MutableSharedFlow<Any?>(extraBufferCapacity = 36, onBufferOverflow = DROP_OLDEST)
    override val valueEvents = MutableSharedFlow<Any?>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    override val stateEvents = MutableSharedFlow<Any?>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    override val progressEvents = MutableSharedFlow<Double?>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    override val timeEvents = MutableSharedFlow<Long?>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    override val summaryEvents = MutableSharedFlow<String?>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    override val cameraEvents = MutableSharedFlow<Any?>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    override val sessionEvents = MutableSharedFlow<Any?>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    override val alertEvents = MutableSharedFlow<Int?>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    override val hintEvents = MutableSharedFlow<Int?>(extraBufferCapacity = 10, onBufferOverflow = DROP_OLDEST)
    override val checkEvents = MutableSharedFlow<Any?>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    override val detailEvents = MutableSharedFlow<String?>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    /**
     * This is the only flow with replay, so a new collector gets the last three lock values at
     * once.
     */
    override val exposureLockEvents = MutableSharedFlow<Boolean?>(replay = 3, extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    override val flushEvents = MutableSharedFlow<Long?>(extraBufferCapacity = 3, onBufferOverflow = DROP_OLDEST)
    override val sensorTypes = MutableStateFlow<SensorTypes?>(SensorTypes(emptySet()))

    /**
     * Only these three flows are cleared, and every other field keeps its value across a reset.
     * The null events reach only collectors that are already subscribed.
     */
    override fun reset() {
        frameEvents.tryEmit(null)
        exposureEvents.tryEmit(null)
        // On a StateFlow, tryEmit just sets the value, so it always succeeds.
        cameraConfig.tryEmit(null)
    }
}
