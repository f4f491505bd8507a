/*
 * Session that reads its state and activity through the supplied functions on every access, so
 * values are never cached, and forwards cancel to cancelAction.
 */
package com.jallelor.sdk.telemetry

import com.jallelor.sdk.JalleLor
import com.jallelor.sdk.JalleLorState
import java.util.UUID

internal class LiveSession(
    override val uuid: UUID,
    override val token: String,
    private val currentStateAction: () -> JalleLorState,
    private val isActiveAction: () -> Boolean,
    private val cancelAction: () -> Unit,
) : JalleLor.Session {
    override val currentState: JalleLorState get() = currentStateAction.invoke()
    override val isActive: Boolean get() = isActiveAction.invoke()

    override fun cancel() {
        cancelAction.invoke()
    }
}
