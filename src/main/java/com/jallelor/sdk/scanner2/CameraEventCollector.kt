/*
 * Forwards camera client events into owner.stateMachine. Each ErrorEvent becomes an ErrorOccurred
 * UI event carrying its value, and every other ClientEvent is ignored.
 */
package com.jallelor.sdk.scanner2

import com.jallelor.sdk.capture.client.ClientEvent
import com.jallelor.sdk.capture.client.ErrorEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class CameraEventCollector(private val scope: CoroutineScope, private val owner: BiometricScannerUseCase) :
    FlowCollector<ClientEvent> {
    override suspend fun emit(value: ClientEvent) {
        // Whether ErrorOccurred changes state depends on the handlers defined for the machine's
        // current state.
        when (value) {
            is ErrorEvent ->
                owner.stateMachine.transition(BiometricScannerUseCase.UiEvent.ErrorOccurred(value.value))
            else -> {}
        }
    }
}
