/*
 * Provides an inactive session that reports its given state as soon as it is created and ignores
 * cancellation.
 */
package com.jallelor.sdk.scanner

import com.jallelor.sdk.JalleLorSessionState
import com.jallelor.sdk.JalleLorState
import com.jallelor.sdk.telemetry.InternalRoot
import com.jallelor.sdk.JalleLor.Session
import java.util.UUID

internal class RejectedSession(override val token: String, override val currentState: JalleLorState): Session {
    /**
     * Each instance gets a fresh random id.
     */
    override val uuid: UUID = UUID.randomUUID()
    override val isActive: Boolean = false

    init {
        // Uses tryEmit, so the state is dropped if the flow's buffer cannot take it.
        InternalRoot.sessionState.tryEmit(JalleLorSessionState(this, currentState))
    }

    override fun cancel() {
        // No-op
    }
}
