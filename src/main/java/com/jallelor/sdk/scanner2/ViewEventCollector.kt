package com.jallelor.sdk.scanner2

import com.jallelor.sdk.CancelSource
import com.jallelor.sdk.events.ViewEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Translates view outcomes into UI events for owner.stateMachine.
 */
class ViewEventCollector(private val scope: CoroutineScope, private val owner: BiometricScannerUseCase) :
    FlowCollector<ViewEvent> {

    override suspend fun emit(value: ViewEvent) {
        // A view Cancelled is always reported with CancelSource.USER, while Aborted and Error map
        // to their own UI events.
        when (value) {
            is ViewEvent.Error ->
                owner.stateMachine.transition(BiometricScannerUseCase.UiEvent.ErrorOccurred(value.value))
            is ViewEvent.Aborted ->
                owner.stateMachine.transition(BiometricScannerUseCase.UiEvent.Aborted)
            is ViewEvent.Cancelled ->
                owner.stateMachine.transition(BiometricScannerUseCase.UiEvent.Cancelled(CancelSource.USER))
            // The screen closing on its own leaves the session to its result.
            is ViewEvent.Closed -> {}
        }
    }
}
