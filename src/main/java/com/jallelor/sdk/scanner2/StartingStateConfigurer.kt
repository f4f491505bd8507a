/*
 * Registers the Starting state's transitions on its definition builder. Each matcher accepts any
 * event of the given class, so event values matter only where they are forwarded into an action.
 */
package com.jallelor.sdk.scanner2

import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiAction
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiEvent
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiState
import com.tinder.StateMachine

object StartingStateConfigurer {

    fun configure(config: StateMachine.GraphBuilder<UiState, UiEvent, UiAction>.StateDefinitionBuilder<UiState.Starting>) = with(config) {
        on(StateMachine.Matcher.any(UiEvent.Stopped::class.java)) {
            // The effect handler turns HideUi into publishing the Connected state and sending the
            // client start packet.
            transitionTo(UiState.Scanning, UiAction.HideUi)
        }
        on(StateMachine.Matcher.any(UiEvent.Cancelled::class.java)) { event ->
            transitionTo(UiState.Failed, UiAction.ReportCancelled(event.canceller))
        }
        on(StateMachine.Matcher.any(UiEvent.ErrorOccurred::class.java)) { event ->
            transitionTo(UiState.Failed, UiAction.ReportException(event.exception))
        }
    }
}
