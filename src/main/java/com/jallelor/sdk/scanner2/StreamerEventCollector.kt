/*
 * Translates streamer connection, claim, progress and result events into UI events for
 * owner.stateMachine. Each known StreamerEvent subtype maps to one UI event, and the rest are
 * dropped.
 */
package com.jallelor.sdk.scanner2

import com.jallelor.sdk.core.exception.NetworkException
import com.jallelor.sdk.streamer.StreamerEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class StreamerEventCollector(private val scope: CoroutineScope, private val owner: BiometricScannerUseCase) :
    FlowCollector<StreamerEvent> {
    override suspend fun emit(value: StreamerEvent) {
        // A Reset from the streamer is reported as a NetworkException built with owner.context, so
        // it reaches the machine as an ordinary error.
        val event = when (value) {
            is StreamerEvent.Connecting -> BiometricScannerUseCase.UiEvent.Started
            is StreamerEvent.Connected -> BiometricScannerUseCase.UiEvent.Stopped
            is StreamerEvent.ClaimReceived -> BiometricScannerUseCase.UiEvent.ClaimReceived(value.value)
            is StreamerEvent.Progress -> BiometricScannerUseCase.UiEvent.ScoreReceived(value.value)
            is StreamerEvent.Result -> BiometricScannerUseCase.UiEvent.ResultReceived(value.value)
            is StreamerEvent.Error -> BiometricScannerUseCase.UiEvent.ErrorOccurred(value.value)
            is StreamerEvent.Reset -> BiometricScannerUseCase.UiEvent.ErrorOccurred(
                NetworkException(owner.context, "Claim timeout, socket disconnected")
            )
            else -> null
        }
        // Null means the event had no mapping, so nothing is sent.
        event?.let { owner.stateMachine.transition(it) }
    }
}
