package com.jallelor.sdk.scanner2

import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine

internal class ClaimFlowCollector(private val owner: BiometricScannerUseCase, private val event: BiometricScannerUseCase.UiEvent) {
     suspend fun collectClaim() {
        // combine emits only once the claim, the camera info and the encoder config have each
        // produced a value, then again on every later value.
        combine(
            combine(
                owner.nexus.claimResponse.filterNotNull(),
                owner.nexus.cameraInfo.filterNotNull()
            ) { a, b -> },
            owner.nexus.encoderConfig.filterNotNull()
        ) { a, b -> }
            .collect {
                // The event given to the constructor must be ClaimReceived, or this cast throws.
                owner.uiInitiator.launchActivity(
                    (event as BiometricScannerUseCase.UiEvent.ClaimReceived).claimResponse.assuranceType
                )
            }
    }
}
