package com.jallelor.sdk.scanner2

import com.jallelor.sdk.util.simpleNameOf
import com.jallelor.sdk.events.CameraEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class CameraEventCollector(private val scope: CoroutineScope, private val owner: BiometricScannerUseCase) :
    FlowCollector<CameraEvent> {
    override suspend fun emit(value: CameraEvent) {
        simpleNameOf(scope)
        "Received: camera $value"
        // Only camera errors are forwarded, as ErrorOccurred; other CameraEvent values change
        // nothing here.
        when (value) {
            is CameraEvent.Error ->
                owner.stateMachine.f(BiometricScannerUseCase.UiEvent.ErrorOccurred(value.value))
        }
    }
}
