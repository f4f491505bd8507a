/*
 * Builds the transition for a claim that arrives while scanning: Scanning moves to Processing with
 * the StartUi action.
 */
package com.jallelor.sdk.scanner2

import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiAction
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiEvent
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiState
import com.tinder.StateMachine

internal class ScanningTransition(private val config: StateMachine.GraphBuilder<UiState, UiEvent, UiAction>.StateDefinitionBuilder<UiState.Scanning>) {
    fun transitionOnClaimReceived(
        current: UiState.Scanning,
        event: UiEvent.ClaimReceived
    ): StateMachine.Graph.State.TransitionTo<UiState, UiAction> {
        // with(config) brings the builder's transitionTo extension into scope; the event argument
        // is not read.
        return with(config) { current.transitionTo(UiState.Processing, UiAction.StartUi) }
    }

}
