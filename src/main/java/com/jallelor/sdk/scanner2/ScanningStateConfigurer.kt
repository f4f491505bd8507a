/*
 * Registers the Scanning state's transitions. A received claim is handled by a separate transition
 * object built on the same builder. Cancellation and errors move straight to Failed with
 * report-only actions, so the effect handler only emits the outcome and aborts neither UI nor
 * claim.
 */
package com.jallelor.sdk.scanner2

import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiAction
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiEvent
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiState
import com.tinder.StateMachine

object ScanningStateConfigurer {

    fun configure(config: StateMachine.GraphBuilder<UiState, UiEvent, UiAction>.StateDefinitionBuilder<UiState.Scanning>) = with(config) {
        // ClaimReceived is delegated to ScanningTransition, which is built on this same config.
        on(StateMachine.Matcher.any(UiEvent.ClaimReceived::class.java), ScanningTransition(config)::transitionOnClaimReceived)
        // ReportCancelled only emits the canceller it carries. Contrast AbortUiAndCancel, used
        // from Processing for the same event.
        on(StateMachine.Matcher.any(UiEvent.Cancelled::class.java)) { event ->
            transitionTo(UiState.Failed, UiAction.ReportCancelled(event.canceller))
        }
        // The exception is forwarded unchanged to the error emission.
        on(StateMachine.Matcher.any(UiEvent.ErrorOccurred::class.java)) { event ->
            transitionTo(UiState.Failed, UiAction.ReportException(event.exception))
        }
    }
}
