package com.jallelor.sdk.scanner2

import com.jallelor.sdk.util.simpleNameOf
import com.jallelor.sdk.events.TimedFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Encoder outcomes become UI events: an Error becomes ErrorOccurred, and Finished becomes Reset.
 */
class EncoderEventCollector(private val scope: CoroutineScope, private val owner: BiometricScannerUseCase) :
    FlowCollector<TimedFrame> {

    override suspend fun emit(value: TimedFrame) {
        simpleNameOf(scope)
        "Received: encoder $value"
        // Only Error and Finished reach owner.stateMachine.f; any other TimedFrame value is
        // dropped here.
        when (value) {
            is TimedFrame.Error ->
                owner.stateMachine.f(BiometricScannerUseCase.UiEvent.ErrorOccurred(value.value))
            is TimedFrame.Finished ->
                owner.stateMachine.f(BiometricScannerUseCase.UiEvent.Reset)
        }
    }
}
