package com.jallelor.sdk.scanner2

import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiAction
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiEvent
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiState
import pa.a_2

class TryStateDoEventTransition(private val config: a_2.c_2.a_3) {
    /**
     * Reset while Finishing moves to Succeeded, and ResetUi closes the UI.
     */
    fun createTransition(from: UiState.Finishing, event: UiEvent.Reset): a_2.b_2.a_3.a_4 =
        config.e(from, UiState.Succeeded, UiAction.ResetUi)
}
