/*
 * Keeps the latest camera info and claim for a session and builds the matching scanner from them.
 * provideValues stores both values under a mutex and then rebuilds the scanner, but only when both
 * are non-null. The claim's assurance type picks either LAScannerImpl or GpaScanner. The face and
 * lighting detectors are lazy, so each is built once per component and reused by every later
 * scanner. Both scanner types are wired to the same flows in the session component's ScanState.
 * getScannerState returns whatever scanner was built last.
 */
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
 * di is the SessionComponent that creates this component; this class's own init reads nothing from
 * it, so its lazy properties are touched only when a scanner or detector is first built.
 */
internal class ScannerComponentImpl(val di: SessionComponent) {

    // State

    var claimResponse: Claim? = null

    /**
     * Both cameraInfo and claimResponse are public vars; assigning either one directly does not
     * rebuild scanner, only provideValues does.
     */
    var cameraInfo: CameraInfo? = null

    /**
     * Serializes provideValues, so one caller's store-and-rebuild cannot interleave with
     * another's.
     */
    private val mutex = Mutex()

    // Scanner component dependencies
    private val lightingDetector: Detector by lazy {
        // Only the GENUINE_PRESENCE_ASSURANCE branch reads this, so it is first built with the
        // first GpaScanner and then reused by every later one.
        LightingDetectorImpl(
            di.context,
            di.scanState.claimResponse.asStateFlow(),
            di.scanState.cameraActions,
            di.scanState.cameraSDK.asStateFlow(),
            di.scanState.lightingActions.asSharedFlow(),
            di.deviceProfile
        )
    }

    /**
     * One instance is shared by every scanner this component builds, whatever the assurance type.
     */
    private val faceDetector: FaceDetectorContract by lazy {
        FaceDetectorImpl(
            di.context,
            di.sessionOptions.captureOptions,
            di.scanState.faceDetectorType,
            di.scanState.faceDetectorFPS
        )
    }

    /**
     * Replaced on each provideValues call where both values are non-null; a call with either value
     * null keeps the previous scanner.
     */
    private var scanner: Scanner? = null

    /**
     * Overwrites both fields, nulls included, before rebuilding. Example: provideValues(info,
     * null) clears claimResponse and leaves scanner as it was; a later provideValues(info, claim)
     * builds a new one.
     */
    suspend fun provideValues(options: CameraInfo?, claim: Claim?) {
        mutex.withLock {
            cameraInfo = options
            claimResponse = claim
            updateScannerState()
        }
    }

    /**
     * Called only from provideValues, with mutex held.
     */
    private fun updateScannerState() {
        cameraInfo?.let { options ->
            claimResponse?.let { claim ->
                scanner = when (claim.assuranceType) {
                    // This when is used as an expression with no else, so it must be exhaustive;
                    // adding a value to AssuranceType stops this compiling until a branch is added
                    // here.
                    AssuranceType.LIVENESS ->
                        LAScannerImpl(
                            di.context,
                            options,
                            claim,
                            faceDetector,
                            di.scanState.cropRectLA,
                            di.scanState.cameraEvents,
                            di.scanState.cameraPreviewSize.asStateFlow(),
                            di.scanState.laViewState,
                            di.scanState.laViewActions,
                            di.scanState.laProcessProgress,
                            di.scanState.rendererDisplay.asStateFlow(),
                            di.scanState.displayOrientation.asStateFlow(),
                            di.scanState.relativeOrientation.asStateFlow(),
                            di.scanState.scannerEvents,
                            di.scanState.encoderActions,
                            di.scanState.streamerActions,
                            di.scanState.frameCount,
                            di.scanState.selfieBitmap,
                            di.scanState.faceFeatures,
                            di.motionRecorder
                        )
                    // This branch reads lightingDetector, which forces its construction, and
                    // passes sessionOptions, which the liveness branch does not take.
                    AssuranceType.GENUINE_PRESENCE_ASSURANCE -> {
                        GpaScanner(
                            di.context,
                            di.sessionOptions,
                            options,
                            claim,
                            lightingDetector,
                            faceDetector,
                            di.scanState.streamerActions,
                            di.scanState.gpaViewState,
                            di.scanState.gpaViewEvents.asSharedFlow(),
                            di.scanState.gpaViewActions,
                            di.scanState.gpaViewFlashWithColor,
                            di.scanState.cameraFPS.asStateFlow(),
                            di.scanState.rendererFPS.asStateFlow(),
                            di.scanState.cameraActions,
                            di.scanState.frameCount,
                            di.scanState.displayOrientation.asStateFlow(),
                            di.scanState.scannerEvents,
                            di.scanState.encoderActions,
                            di.scanState.streamerActions,
                            di.scanState.selfieBitmap,
                            di.scanState.lightingDebug,
                            di.scanState.faceFeatures
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns null until options and claim have both been non-null in one provideValues call. It
     * reads without taking mutex.
     */
    fun getScannerState(): Scanner? {
        return scanner
    }
}
