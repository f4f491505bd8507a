/*
 * Routes encoder state changes into owner.stateMachine. An encoder error becomes ErrorOccurred,
 * and a finished encoder resets the UI machine through the Reset event.
 */
package com.jallelor.sdk.scanner2

import com.jallelor.sdk.encoder.EncoderState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class EncoderEventCollector(private val scope: CoroutineScope, private val owner: BiometricScannerUseCase) :
    FlowCollector<EncoderState> {

    /**
     * At most one transition fires per emission, and the machine sees encoder states in the order
     * they arrive.
     */
    override suspend fun emit(value: EncoderState) {
        // Only Error and Done reach owner.stateMachine; any other EncoderState value is
        // dropped here.
        when (value) {
            is EncoderState.Error ->
                owner.stateMachine.transition(BiometricScannerUseCase.UiEvent.ErrorOccurred(value.value))
            is EncoderState.DoneState ->
                owner.stateMachine.transition(BiometricScannerUseCase.UiEvent.Reset)
            else -> {}
        }
    }
}
