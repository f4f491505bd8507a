/*
 * Registers the Processing state's outgoing transitions on its state definition builder. Claim
 * completion moves to Finishing, while cancellation and errors both end in Failed. Each transition
 * carries the action that the effect handler later runs.
 */
package com.jallelor.sdk.scanner2

import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiAction
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiEvent
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiState
import com.tinder.StateMachine

object ProcessingStateConfigurer {

    fun configure(config: StateMachine.GraphBuilder<UiState, UiEvent, UiAction>.StateDefinitionBuilder<UiState.Processing>) = with(config) {
        on(StateMachine.Matcher.any(UiEvent.ClaimCompleted::class.java)) {
            // The effect handler maps ReportCancel to starting the scanner container, not to
            // emitting a cancellation.
            transitionTo(UiState.Finishing, UiAction.ReportCancel)
        }

        on(StateMachine.Matcher.any(UiEvent.Cancelled::class.java)) { event ->
            transitionTo(UiState.Failed, UiAction.AbortUiAndCancel(event.canceller))
        }

        on(StateMachine.Matcher.any(UiEvent.ErrorOccurred::class.java)) { event ->
            transitionTo(UiState.Failed, UiAction.ReportError(event.exception))
        }
    }
}
