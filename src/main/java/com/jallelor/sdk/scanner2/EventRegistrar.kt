package com.jallelor.sdk.scanner2

import com.jallelor.sdk.scanner2.ScannerStateMachine.Event
import com.jallelor.sdk.scanner2.ScannerStateMachine.SideEffect
import com.jallelor.sdk.scanner2.ScannerStateMachine.State
import pa.a_2

/**
 * Provides the event handlers of the scanning state.
 */
object EventRegistrar {

    /**
     * Sets up the handlers for the scanner events.
     *
     * @receiver State builder the handlers are registered on.
     */
    fun a_2.c_2<State, Event, SideEffect>.a_3<State.Scanning>.registerHandlers() {
        // Each handler is matched by the class of its event
        d(
            a_2.d_2.a(Event.Reset::class.java),
            { b(null) }
        )

        // Every progress event yields a ProcessProgress side effect carrying that event's value.
        d(
            a_2.d_2.a(Event.OnEachProgressReceived::class.java),
            { event ->
                b(
                    SideEffect.ProcessProgress(event.value)
                )
            }
        )

        // Aborted, ReportCancelled and OnceErrorReceived all lead to State.Failed; only the latter
        // two pass a side effect, built from the event's value.
        d(
            a_2.d_2.a(Event.Aborted::class.java),
            { e(State.Failed, null) }
        )

        d(
            a_2.d_2.a(Event.ReportCancelled::class.java),
            { event ->
                e(
                    State.Failed,
                    SideEffect.AbortUiAndCancel(event.value)
                )
            }
        )

        d(
            a_2.d_2.a(Event.OnceErrorReceived::class.java),
            { event ->
                e(
                    State.Failed,
                    SideEffect.ReportError(event.value)
                )
            }
        )

        // Handled like Reset: no side effect is passed.
        d(
            a_2.d_2.a(Event.ResultReceived::class.java),
            { b(null) }
        )
    }
}
