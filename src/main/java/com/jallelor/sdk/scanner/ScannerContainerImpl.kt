/*
 * Builds a scanner once both a claim and camera info are known, then feeds it camera frames after
 * start is called. An init coroutine watches the claim and camera info flows and builds the
 * scanner through scannerComponent. Start collects frames into whichever scanner is current, and
 * doStop stops and drops it. Option conflicts and uncaught coroutine failures reach listeners as
 * ScannerEvent.Error on scannerEvents.
 */
package com.jallelor.sdk.scanner

import android.content.Context
import com.jallelor.sdk.camera.CameraFrame
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.claim.AssuranceType
import com.jallelor.sdk.claim.Claim
import com.jallelor.sdk.static_.ScannerComponentImpl
import com.jallelor.sdk.core.exception.JalleLorException
import com.jallelor.sdk.core.exception.InvalidOptionsException
import com.jallelor.sdk.core.exception.UnexpectedErrorException
import com.jallelor.sdk.diagnostics.Diagnostics
import com.jallelor.sdk.options.Options
import com.jallelor.sdk.session.Scanner
import com.jallelor.sdk.session.ScannerContainer
import com.jallelor.sdk.events.ScannerEvent
import com.jallelor.sdk.utils.BaseCoroutineScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

internal class ScannerContainerImpl(
    private val context: Context,
    private val scannerComponent: ScannerComponentImpl,
    private val sessionOptionsUI: Options.DisplayConfig,
    private val claimResponse: StateFlow<Claim?>,
    private val cameraInfo: StateFlow<CameraInfo?>,
    private val cameraFrames: SharedFlow<CameraFrame?>,
    private val scannerEvents: MutableSharedFlow<ScannerEvent>,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
) : BaseCoroutineScope(defaultDispatcher), ScannerContainer {

    /**
     * Null until the first successful tryToCreateScanner and again after doStop; while it is null,
     * incoming frames are dropped.
     */
    private var scanner: Scanner? = null

    init {
        launch {
            // combine emits only after both filtered flows have emitted once, then again on every
            // later non-null change to either, so a new claim or new camera info runs
            // tryToCreateScanner again and replaces this reference.
            combine(
                claimResponse.filterNotNull(),
                cameraInfo.filterNotNull()
            ) { _, _ ->
                // create scanner state when both claim response and camera info
                //  are present, but we're not interested in their values
            }.collect {
                tryToCreateScanner()
            }
        }
    }

    private suspend fun tryToCreateScanner() {
        val claim = claimResponse.value
        // Example: a claim of GENUINE_PRESENCE_ASSURANCE with a NaturalFilter.Style in the display
        // options emits one error and returns, so no scanner is obtained for that claim.
        if (claim?.assuranceType == AssuranceType.GENUINE_PRESENCE_ASSURANCE && sessionOptionsUI.naturalFilter is Options.NaturalFilter.Style) {
            scannerEvents.tryEmit(ScannerEvent.Error(InvalidOptionsException(context, "NaturalFilter is not available for Genuine Presence Assurance")))
            return
        }
        // Values are handed to the component first, so getScannerState on the next step is called
        // only after the component holds the current camera info and claim.
        scannerComponent.provideValues(
            cameraInfo.value,
            claimResponse.value
        )
        scanner = scannerComponent.getScannerState()
    }

    /**
     * Stops the current scanner and clears it, so frames collected afterwards find no scanner and
     * are skipped.
     */
    override fun doStop() {
        scanner?.stop()
        scanner = null
    }

    override fun handleCoroutineException(
        coroutineContext: CoroutineContext,
        throwable: Throwable
    ) {
        // Listeners only ever receive an JalleLorException: any other throwable is wrapped first,
        // then passed on to the base handler.
        scannerEvents.tryEmit(ScannerEvent.Error(throwable as? JalleLorException ?: UnexpectedErrorException(context, throwable)))
        super.handleCoroutineException(coroutineContext, throwable)
    }

    override fun start() {
        Diagnostics.onStart(this)
        launch {
            // return@collect ends only this frame's handling: a null frame is skipped and
            // collection goes on, and frames arriving before a scanner exists are dropped by the
            // safe call.
            cameraFrames.collect { frame ->
                scanner?.process(frame ?: return@collect)
            }
        }
    }
}
