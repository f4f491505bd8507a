/*
 * Defines how the Idle state reacts to events. A start moves to Starting and shows the UI, while a
 * cancellation or an error ends in Failed with a report action.
 */
package com.jallelor.sdk.scanner2

import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiAction
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiEvent
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiState
import com.tinder.StateMachine

internal object IdleStateConfigurer {
    fun configureStartup(config: StateMachine.GraphBuilder<UiState, UiEvent, UiAction>.StateDefinitionBuilder<UiState.Idle>) = with(config) {
        on(StateMachine.Matcher.any(UiEvent.Started::class.java)) { event ->
            transitionTo(UiState.Starting, UiAction.ShowUi)
        }
        // The event's canceller is passed through unchanged, so the report names the source of the
        // cancellation.
        on(StateMachine.Matcher.any(UiEvent.Cancelled::class.java)) { event ->
            transitionTo(UiState.Failed,
                UiAction.ReportCancelled(event.canceller)
            )
        }
        on(StateMachine.Matcher.any(UiEvent.ErrorOccurred::class.java)) { event ->
            transitionTo(UiState.Failed,
                UiAction.ReportException(event.exception)
            )
        }
    }
}
