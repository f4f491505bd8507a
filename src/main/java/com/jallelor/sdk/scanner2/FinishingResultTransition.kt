/*
 * Builds the Finishing state's reaction to a ResultReceived event. It runs inside the given
 * builder so that the builder's transitionTo extension is in scope.
 */
package com.jallelor.sdk.scanner2

import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiAction
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiEvent
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiState
import com.tinder.StateMachine

/**
 * config should be the Finishing state's builder; the class only reads it and keeps no state.
 */
internal class FinishingResultTransition(private val config: StateMachine.GraphBuilder<UiState, UiEvent, UiAction>.StateDefinitionBuilder<UiState.Finishing>) {
    /**
     * The state becomes Failed, while the result is still passed on through ReportResultAndClose.
     */
    fun createTransition(from: UiState.Finishing, event: UiEvent.ResultReceived): StateMachine.Graph.State.TransitionTo<UiState, UiAction> = with(config) { from.transitionTo(
        UiState.Failed,
        UiAction.ReportResultAndClose(event.result),
    ) }
}
