package com.jallelor.sdk.scanner2

import pa.a_2

internal object StreamingStateConfigurer {
    fun configureStreaming(config: a_2.c_2.a_3) {
        val matchers = a_2.d_2.a_3
        // ResultReceived, Cancelled and ErrorOccurred all lead to UiState.Failed and differ only
        // in the action attached.
        config.d(matchers.a(BiometricScannerUseCase.UiEvent.ResultReceived::class.java)) { current, event ->
            config.e(
                current,
                BiometricScannerUseCase.UiState.Failed,
                BiometricScannerUseCase.UiAction.ReportResult(event.value)
            )
        }
        // While streaming, a cancel is paired with AbortClaimAndCancel, whereas startup only
        // reports it.
        config.d(matchers.a(BiometricScannerUseCase.UiEvent.Cancelled::class.java)) { current, event ->
            config.e(
                current,
                BiometricScannerUseCase.UiState.Failed,
                BiometricScannerUseCase.UiAction.AbortClaimAndCancel(event.value)
            )
        }
        config.d(matchers.a(BiometricScannerUseCase.UiEvent.ErrorOccurred::class.java)) { current, event ->
            config.e(
                current,
                BiometricScannerUseCase.UiState.Failed,
                BiometricScannerUseCase.UiAction.AbortWithError(event.value)
            )
        }
        // ScoreReceived goes through config.b with no target state and carries the score as
        // ProcessProgress.
        config.d(matchers.a(BiometricScannerUseCase.UiEvent.ScoreReceived::class.java)) { current, event ->
            config.b(
                current,
                BiometricScannerUseCase.UiAction.ProcessProgress(event.value)
            )
        }
    }
}
