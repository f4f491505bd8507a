/*
 * Feeds scanner events into owner.stateMachine. Only ScannerEvent.Error is converted, into an
 * ErrorOccurred UI event with the same value; other scanner events cause no transition.
 */
package com.jallelor.sdk.scanner2

import com.jallelor.sdk.events.ScannerEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class ScannerEventCollector(private val scope: CoroutineScope, private val owner: BiometricScannerUseCase) :
    FlowCollector<ScannerEvent> {

    override suspend fun emit(value: ScannerEvent) {
        when (value) {
            is ScannerEvent.Error ->
                owner.stateMachine.transition(BiometricScannerUseCase.UiEvent.ErrorOccurred(value.value))
            else -> {}
        }
    }
}
