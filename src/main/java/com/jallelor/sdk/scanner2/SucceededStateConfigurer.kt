/*
 * Defines the Succeeded state's handlers. A result, a cancellation or an error each move to Failed
 * with a matching action, while progress scores keep the current state.
 */
package com.jallelor.sdk.scanner2

import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiAction
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiEvent
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiState
import com.tinder.StateMachine

internal object SucceededStateConfigurer {
    fun configureStreaming(config: StateMachine.GraphBuilder<UiState, UiEvent, UiAction>.StateDefinitionBuilder<UiState.Succeeded>) = with(config) {
        // The result payload reaches its consumer only through the ReportResult action.
        on(StateMachine.Matcher.any(UiEvent.ResultReceived::class.java)) { event ->
            transitionTo(UiState.Failed,
                UiAction.ReportResult(event.result)
            )
        }
        // Cancelling here uses AbortClaimAndCancel rather than the ReportCancelled action that
        // Idle uses for the same event.
        on(StateMachine.Matcher.any(UiEvent.Cancelled::class.java)) { event ->
            transitionTo(UiState.Failed,
                UiAction.AbortClaimAndCancel(event.canceller)
            )
        }
        // Errors here use AbortWithError rather than the ReportException action used from Idle.
        on(StateMachine.Matcher.any(UiEvent.ErrorOccurred::class.java)) { event ->
            transitionTo(UiState.Failed,
                UiAction.AbortWithError(event.exception)
            )
        }
        // ScoreReceived goes through dontTransition with no target state and carries the score as
        // ProcessProgress.
        on(StateMachine.Matcher.any(UiEvent.ScoreReceived::class.java)) { event ->
            dontTransition(UiAction.ProcessProgress(event.score)
            )
        }
    }
}
