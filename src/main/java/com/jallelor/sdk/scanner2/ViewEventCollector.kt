package com.jallelor.sdk.scanner2

import com.jallelor.sdk.CancelReason
import com.jallelor.sdk.util.simpleNameOf
import com.jallelor.sdk.events.ViewEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Translates view outcomes into UI events for owner.stateMachine.
 */
class ViewEventCollector(private val scope: CoroutineScope, private val owner: BiometricScannerUseCase) :
    FlowCollector<ViewEvent> {

    override suspend fun emit(value: ViewEvent) {
        simpleNameOf(scope)
        "Received: view $value"
        // A view Cancelled is always reported with CancelReason.USER, while Aborted and Error map
        // to their own UI events.
        when (value) {
            is ViewEvent.Error ->
                owner.stateMachine.f(BiometricScannerUseCase.UiEvent.ErrorOccurred(value.value))
            is ViewEvent.Aborted ->
                owner.stateMachine.f(BiometricScannerUseCase.UiEvent.Aborted)
            is ViewEvent.Cancelled ->
                owner.stateMachine.f(BiometricScannerUseCase.UiEvent.Cancelled(CancelReason.USER))
        }
    }
}
