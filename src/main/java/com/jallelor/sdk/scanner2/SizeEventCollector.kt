/*
 * Treats every emitted Size as claim completion and sends ClaimCompleted to owner.stateMachine,
 * whatever the size's value.
 */
package com.jallelor.sdk.scanner2

import android.util.Size
import kotlinx.coroutines.flow.FlowCollector

class SizeEventCollector(private val owner: BiometricScannerUseCase) : FlowCollector<Size> {
    override suspend fun emit(value: Size) {
        owner.stateMachine.transition(BiometricScannerUseCase.UiEvent.ClaimCompleted)
    }
}
