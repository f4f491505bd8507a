/*
 * Supplies the Failed state's definition with no event handlers, so the state machine has no
 * configured transition out of Failed.
 */
package com.jallelor.sdk.scanner2

import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiAction
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiEvent
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiState
import com.tinder.StateMachine

internal object EmptyStateConfigurer {
    fun configureEmpty(config: StateMachine.GraphBuilder<UiState, UiEvent, UiAction>.StateDefinitionBuilder<UiState.Failed>) = with(config) {
    }
}
