package com.jallelor.sdk.static_

import cf.e_2
import com.jallelor.sdk.case_.AssuranceType
import com.jallelor.sdk.case_.Claim
import com.jallelor.sdk.if_.FaceDetector
import com.jallelor.sdk.if_.Scanner
import com.jallelor.sdk.if_.ScannerContainer
import com.jallelor.sdk.new_.ScanSettings
import com.jallelor.sdk.scanner.FaceDetectorImpl
import com.jallelor.sdk.scanner.GpaScanner
import com.jallelor.sdk.scanner.LivenessScanner
import com.jallelor.sdk.scanner.ScannerContainerImpl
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

    var sessionOptions: ScanSettings? = null

    /**
     * Serializes provideValues so concurrent calls cannot interleave the two assignments and the
     * rebuild.
     */
    private val stateMachine = Mutex()

    // Scanner component dependencies
    private val scannerComponentOptions: ScannerContainer by lazy {
        // Only the GENUINE_PRESENCE_ASSURANCE branch uses this. It is built with the first such
        // scanner and shared by later ones.
        ScannerContainerImpl(
            di.context,
            e_2.b(di.connectingState.progressState),
            di.connectingState.frameEvents,
            e_2.b(di.connectingState.previewState),
            e_2.a(di.connectingState.containerEvents),
            di.deviceProfile
        )
    }

    /**
     * Built once and passed to every scanner created afterwards, whatever its assurance type.
     */
    private val faceDetector: FaceDetector by lazy {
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
    suspend fun provideValues(options: ScanSettings?, claim: Claim?) {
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
                        LivenessScanner(
                            di.context,
                            options,
                            claim,
                            faceDetector,
                            di.connectingState.flashEvents,
                            di.connectingState.encodedFrames,
                            e_2.b(di.connectingState.faceState),
                            di.connectingState.uploadState,
                            di.connectingState.warningEvents,
                            di.connectingState.failureEvents,
                            e_2.b(di.connectingState.orientationState),
                            e_2.b(di.connectingState.poseState),
                            e_2.b(di.connectingState.distanceState),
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
                            e_2.a(di.connectingState.feedbackEvents),
                            di.connectingState.cancelEvents,
                            di.connectingState.errorEvents,
                            e_2.b(di.connectingState.lightingState),
                            e_2.b(di.connectingState.brightnessState),
                            di.connectingState.frameEvents,
                            di.connectingState.streamResults,
                            e_2.b(di.connectingState.poseState),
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
