package com.jallelor.sdk.scanner2

import com.jallelor.sdk.encoder.EncodedFrameEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Hands each encoded frame's payload to owner.sendFrame, one emission at a time, in arrival
 * order.
 */
class ResultEventCollector(private val owner: BiometricScannerUseCase) : FlowCollector<EncodedFrameEvent> {
    override suspend fun emit(value: EncodedFrameEvent) {
        owner.sendFrame(value.value)
    }
}
