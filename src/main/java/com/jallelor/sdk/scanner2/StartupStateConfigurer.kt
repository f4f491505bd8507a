package com.jallelor.sdk.scanner2

import pa.a_2

internal object StartupStateConfigurer {
    fun configureStartup(config: a_2.c_2.a_3) {
        val matchers = a_2.d_2.a_3
        // Started moves to Starting and shows the UI; Cancelled and ErrorOccurred both end in
        // Failed.
        config.d(matchers.a(BiometricScannerUseCase.UiEvent.Started::class.java)) { current, event ->
            config.e(current, BiometricScannerUseCase.UiState.Starting, BiometricScannerUseCase.UiAction.ShowUi)
        }
        // At startup, cancels and errors are only reported; no claim abort is attached, unlike the
        // streaming handlers.
        config.d(matchers.a(BiometricScannerUseCase.UiEvent.Cancelled::class.java)) { current, event ->
            config.e(
                current,
                BiometricScannerUseCase.UiState.Failed,
                BiometricScannerUseCase.UiAction.ReportCancelled(event.value)
            )
        }
        config.d(matchers.a(BiometricScannerUseCase.UiEvent.ErrorOccurred::class.java)) { current, event ->
            config.e(
                current,
                BiometricScannerUseCase.UiState.Failed,
                BiometricScannerUseCase.UiAction.ReportException(event.value)
            )
        }
    }
}
