package com.jallelor.sdk.scanner2

import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiAction
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiEvent
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiState
import pa.a_2

object NewStateConfigurer {

    fun configure(config: a_2.c_2.a_3) {
        // ClaimCompleted moves to Finishing; its ReportCancel action starts the scanner container.
        config.d(a_2.d_2.c.a(UiEvent.ClaimCompleted::class.java)) { from, _ ->
            config.e(from, UiState.Finishing, UiAction.ReportCancel)
        }

        // A cancel here aborts the UI and the claim before the cancel is emitted.
        config.d(a_2.d_2.c.a(UiEvent.Cancelled::class.java)) { from, event ->
            config.e(from, UiState.Failed, UiAction.AbortUiAndCancel(event.reason))
        }

        config.d(a_2.d_2.c.a(UiEvent.ErrorOccurred::class.java)) { from, event ->
            config.e(from, UiState.Failed, UiAction.ReportError(event.exception))
        }
    }
}
