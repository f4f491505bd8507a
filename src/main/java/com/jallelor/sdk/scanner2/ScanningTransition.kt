package com.jallelor.sdk.scanner2

import pa.a_2

internal class ScanningTransition(private val config: a_2.c_2.a_3) {
    fun transitionOnClaimReceived(
        current: BiometricScannerUseCase.UiState.Scanning,
        event: BiometricScannerUseCase.UiEvent.ClaimReceived
    ): a_2.b_2.a_3.a_4 {
        // A claim received while Scanning moves to Processing with StartUi, whatever the claim
        // contains.
        return config.e(current, BiometricScannerUseCase.UiState.Processing, BiometricScannerUseCase.UiAction.StartUi)
    }

}
