package com.jallelor.sdk.scanner2

import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiAction
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiEvent
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiState
import pa.a_2

class TryStateResultReceivedTransition(private val config: a_2.c_2.a_3) {
    /**
     * The state becomes Failed, while the result is still passed on through ReportResultAndClose.
     */
    fun createTransition(from: UiState.Finishing, event: UiEvent.ResultReceived): a_2.b_2.a_3.a_4 = config.e(
        from,
        UiState.Failed,
        UiAction.ReportResultAndClose(event.result),
    )
}
