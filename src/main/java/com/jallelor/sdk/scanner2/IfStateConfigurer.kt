package com.jallelor.sdk.scanner2

import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiAction
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiEvent
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiState
import pa.a_2

object IfStateConfigurer {

    fun configure(config: a_2.c_2.a_3) {
        // Stopped goes back to Scanning; HideUi then emits Connected and sends the client start
        // packet.
        config.d(a_2.d_2.c.a(UiEvent.Stopped::class.java)) { from, _ ->
            config.e(from, UiState.Scanning, UiAction.HideUi)
        }
        // Cancel and error both end in Failed and pass on their reason or exception.
        config.d(a_2.d_2.c.a(UiEvent.Cancelled::class.java)) { from, event ->
            config.e(from, UiState.Failed, UiAction.ReportCancelled(event.reason))
        }
        config.d(a_2.d_2.c.a(UiEvent.ErrorOccurred::class.java)) { from, event ->
            config.e(from, UiState.Failed, UiAction.ReportException(event.exception))
        }
    }
}
