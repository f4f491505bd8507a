/*
 * Adds, to the graph builder it is given, the Finishing state's edge for a Reset event.
 */
package com.jallelor.sdk.scanner2

import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiAction
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiEvent
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiState
import com.tinder.StateMachine

/**
 * config must belong to the Finishing state, because createTransition calls transitionTo within
 * it.
 */
internal class FinishingResetTransition(private val config: StateMachine.GraphBuilder<UiState, UiEvent, UiAction>.StateDefinitionBuilder<UiState.Finishing>) {
    /**
     * Reset while Finishing moves to Succeeded, and ResetUi closes the UI.
     */
    fun createTransition(from: UiState.Finishing, event: UiEvent.Reset): StateMachine.Graph.State.TransitionTo<UiState, UiAction> =
        with(config) { from.transitionTo( UiState.Succeeded, UiAction.ResetUi) }
}
