/*
 * Builds the transition taken when an Aborted event arrives in the Finishing state: it moves to
 * Failed and asks for the UI to be aborted and cancelled, with the user as the cancel source.
 */
package com.jallelor.sdk.scanner2

import com.jallelor.sdk.CancelSource
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiAction
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiEvent
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiState
import com.tinder.StateMachine

internal class FinishingAbortedTransition(private val config: StateMachine.GraphBuilder<UiState, UiEvent, UiAction>.StateDefinitionBuilder<UiState.Finishing>) {
    /**
     * The event's contents are never read, so every Aborted event yields the same target and
     * action.
     */
    fun createTransition(from: UiState.Finishing, event: UiEvent.Aborted): StateMachine.Graph.State.TransitionTo<UiState, UiAction> = with(config) { from.transitionTo(
        UiState.Failed,
        UiAction.AbortUiAndCancel(CancelSource.USER),
    ) }
}
