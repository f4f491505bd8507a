package com.jallelor.sdk.scanner2

import com.jallelor.sdk.CancelReason
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiAction
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiEvent
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiState
import pa.a_2

class TryStateForEventTransition(private val config: a_2.c_2.a_3) {
    /**
     * Aborted while Finishing is reported as a USER cancel, aborting both the UI and the claim.
     */
    fun createTransition(from: UiState.Finishing, event: UiEvent.Aborted): a_2.b_2.a_3.a_4 = config.e(
        from,
        UiState.Failed,
        UiAction.AbortUiAndCancel(CancelReason.USER),
    )
}
