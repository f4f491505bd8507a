/*
 * Inactive session whose cancel does nothing; it only reports the uuid, token and state given at
 * construction.
 */
package com.jallelor.sdk.telemetry

import com.jallelor.sdk.JalleLor
import com.jallelor.sdk.JalleLorState
import java.util.UUID

internal class IdleSession(
    override val uuid: UUID,
    override val token: String,
    override val currentState: JalleLorState,
) : JalleLor.Session {
    override val isActive = false

    override fun cancel() {
        // ignore
    }
}
