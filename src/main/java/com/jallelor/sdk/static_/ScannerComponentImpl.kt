package com.jallelor.sdk.static_

import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.claim.AssuranceType
import com.jallelor.sdk.claim.Claim
import com.jallelor.sdk.core.Detector
import com.jallelor.sdk.detector.FaceDetectorContract
import com.jallelor.sdk.impl.LightingDetectorImpl
import com.jallelor.sdk.session.Scanner
import com.jallelor.sdk.scanner.FaceDetectorImpl
import com.jallelor.sdk.scanner.GpaScanner
import com.jallelor.sdk.scanner.LAScannerImpl
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Receives the SessionComponent while that object is still being constructed. Every read of di
 * sits inside a lazy block or updateScannerState, and those only run after construction. Reading
 * di in this constructor would find fields declared after scannerComponent still null.
 */
internal class ScannerComponentImpl(val di: SessionComponent) {

    // State

    var scannerComponentState: Claim? = null

    var sessionOptions: CameraInfo? = null

    /**
     * Serializes provideValues so concurrent calls cannot interleave the two assignments and the
     * rebuild.
     */
    private val stateMachine = Mutex()

    // Scanner component dependencies
    private val scannerComponentOptions: Detector by lazy {
        // Only the GENUINE_PRESENCE_ASSURANCE branch uses this. It is built with the first such
        // scanner and shared by later ones.
        LightingDetectorImpl(
            di.context,
            di.connectingState.progressState.asStateFlow(),
            di.connectingState.frameEvents,
            di.connectingState.previewState.asStateFlow(),
            di.connectingState.containerEvents.asSharedFlow(),
            di.deviceProfile
        )
    }

    /**
     * Built once and passed to every scanner created afterwards, whatever its assurance type.
     */
    private val faceDetector: FaceDetectorContract by lazy {
        FaceDetectorImpl(
            di.context,
            di.sessionOptions.captureOptions,
            di.connectingState.detectorConfigState,
            di.connectingState.detectorState
        )
    }

    private var scanner: Scanner? = null

    /**
     * Both fields are overwritten on every call, including with null.
     */
    suspend fun provideValues(options: CameraInfo?, claim: Claim?) {
        stateMachine.withLock {
            sessionOptions = options
            scannerComponentState = claim
            updateScannerState()
        }
    }

    /**
     * Each call with non-null options and claim replaces the previous scanner with a new instance.
     * If either is null, the current scanner is left as it was, not cleared.
     */
    private fun updateScannerState() {
        sessionOptions?.let { options ->
            scannerComponentState?.let { claim ->
                scanner = when (claim.assuranceType) {
                    // This when is an expression, so a new AssuranceType value will not compile
                    // until it gets a branch here.
                    AssuranceType.LIVENESS ->
                        LAScannerImpl(
                            di.context,
                            options,
                            claim,
                            faceDetector,
                            di.connectingState.flashEvents,
                            di.connectingState.encodedFrames,
                            di.connectingState.faceState.asStateFlow(),
                            di.connectingState.uploadState,
                            di.connectingState.warningEvents,
                            di.connectingState.failureEvents,
                            di.connectingState.orientationState.asStateFlow(),
                            di.connectingState.poseState.asStateFlow(),
                            di.connectingState.distanceState.asStateFlow(),
                            di.connectingState.scanResults,
                            di.connectingState.cameraEvents,
                            di.connectingState.streamEvents,
                            di.connectingState.streamResults,
                            di.connectingState.livenessEvents,
                            di.connectingState.abortEvents,
                            di.motionRecorder
                        )
                    AssuranceType.GENUINE_PRESENCE_ASSURANCE -> {
                        GpaScanner(
                            di.context,
                            di.sessionOptions,
                            options,
                            claim,
                            scannerComponentOptions,
                            faceDetector,
                            di.connectingState.streamEvents,
                            di.connectingState.connectionState,
                            di.connectingState.feedbackEvents.asSharedFlow(),
                            di.connectingState.cancelEvents,
                            di.connectingState.errorEvents,
                            di.connectingState.lightingState.asStateFlow(),
                            di.connectingState.brightnessState.asStateFlow(),
                            di.connectingState.frameEvents,
                            di.connectingState.streamResults,
                            di.connectingState.poseState.asStateFlow(),
                            di.connectingState.scanResults,
                            di.connectingState.cameraEvents,
                            di.connectingState.streamEvents,
                            di.connectingState.livenessEvents,
                            di.connectingState.retryEvents,
                            di.connectingState.abortEvents
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns null until options and claim have both been non-null in one provideValues call. It
     * reads without taking stateMachine.
     */
    fun getScannerState(): Scanner? {
        return scanner
    }
}
