/*
 * Ties a session's lifetime to its state flow: construction starts collecting and starts the
 * controller, each state is mirrored into the shared session state, and a final state stops the
 * controller and ends the collector.
 */
package com.jallelor.sdk.scanner

import com.jallelor.sdk.JalleLor
import com.jallelor.sdk.JalleLorSessionState
import com.jallelor.sdk.JalleLorState
import com.jallelor.sdk.components.ScanUseCase
import com.jallelor.sdk.telemetry.InternalRoot
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The running session: starts the controller, publishes each state to [InternalRoot.sessionState],
 * and stops the controller once the state is final.
 */
class SessionHandle(
    override val token: String,
    private val state: StateFlow<JalleLorState>,
    private val controller: ScanUseCase
) : JalleLor.Session {
    override val uuid: UUID = UUID.randomUUID()
    override val currentState: JalleLorState get() = state.value
    /**
     * Read live, so it turns false once the value is final, before the collector reacts.
     */
    override val isActive: Boolean get() = !isFinal(state.value)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        scope.launch {
            state.collect {
                InternalRoot.sessionState.value = JalleLorSessionState(this@SessionHandle, it)
                if (isFinal(it)) {
                    controller.stop()
                    // Cancelling the scope ends this collect, so states after the first final one
                    // are never published.
                    scope.cancel()
                }
            }
        }
        // Started after the collector is launched; the launch is asynchronous, but a StateFlow
        // collector begins from the current value.
        controller.start()
    }

    override fun cancel() {
        controller.cancel()
    }

    private fun isFinal(state: JalleLorState) = state is JalleLorState.Success || state is JalleLorState.Failure ||
        state is JalleLorState.Error || state is JalleLorState.Cancelled
}
