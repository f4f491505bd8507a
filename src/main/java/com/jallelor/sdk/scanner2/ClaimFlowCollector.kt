package com.jallelor.sdk.scanner2

import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine

internal class ClaimFlowCollector(private val owner: BiometricScannerUseCase, private val event: BiometricScannerUseCase.UiEvent) {
     suspend fun collectClaim() {
        // combine emits only once claims, responses and timeouts have each produced a value, then
        // again on every later value.
        combine(
            combine(
                owner.nexus.claims.asFlow(),
                owner.nexus.responses.asFlow()
            ) { a, b -> },
            owner.nexus.timeouts.asFlow()
        ) { a, b -> }
            .collect {
                // The event given to the constructor must be ClaimReceived, or this cast throws.
                owner.uiInitiator.launch(
                    (event as BiometricScannerUseCase.UiEvent.ClaimReceived).claimResponse.assuranceType
                )
            }
    }
}
