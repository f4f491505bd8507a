package com.jallelor.sdk.scanner2

import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiAction
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiEvent
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiState
import pa.a_2

/**
 * Each event ends in its own target state and action, with Cancelled and ErrorOccurred both ending
 * in Failed.
 */
object ForStateConfigurer {

    fun configure(config: a_2.c_2.a_3) {
        // ClaimReceived is delegated to ForTryTransition, which is built on this same config.
        config.d(a_2.d_2.c.a(UiEvent.ClaimReceived::class.java), ForTryTransition(config)::createTransition)
        config.d(a_2.d_2.c.a(UiEvent.Cancelled::class.java)) { from, event ->
            config.e(from, UiState.Failed, UiAction.ReportCancelled(event.reason))
        }
        config.d(a_2.d_2.c.a(UiEvent.ErrorOccurred::class.java)) { from, event ->
            config.e(from, UiState.Failed, UiAction.ReportException(event.exception))
        }
    }
}
