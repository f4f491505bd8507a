package com.jallelor.sdk.scanner2

import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiAction as SideEffect
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiEvent as Event
import com.jallelor.sdk.scanner2.BiometricScannerUseCase.UiState as State
import com.tinder.StateMachine

/**
 * Provides the event handlers of the scanning state.
 */
object EventRegistrar {
    /**
     * Sets up the handlers for the scanner events.
     *
     * @receiver State builder the handlers are registered on.
     */
    fun StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Finishing>.registerHandlers() {
        // Each handler is matched by the class of its event. Reset (the encoder is done) moves to
        // Succeeded.
        on(
            StateMachine.Matcher.any(Event.Reset::class.java),
            FinishingResetTransition(this)::createTransition
        )
        // Every progress event yields a ProcessProgress side effect carrying that event's value.
        on(
            StateMachine.Matcher.any(Event.ScoreReceived::class.java),
            { event ->
                dontTransition(
                    SideEffect.ProcessProgress(event.score)
                )
            }
        )
        // Aborted, Cancelled and ErrorOccurred all lead to State.Failed, each with its side effect.
        on(
            StateMachine.Matcher.any(Event.Aborted::class.java),
            FinishingAbortedTransition(this)::createTransition
        )
        on(
            StateMachine.Matcher.any(Event.Cancelled::class.java),
            { event ->
                transitionTo(
                    State.Failed,
                    SideEffect.AbortUiAndCancel(event.canceller)
                )
            }
        )
        on(
            StateMachine.Matcher.any(Event.ErrorOccurred::class.java),
            { event ->
                transitionTo(
                    State.Failed,
                    SideEffect.ReportError(event.exception)
                )
            }
        )
        // A result before the encoder is done is reported, and the UI is closed.
        on(
            StateMachine.Matcher.any(Event.ResultReceived::class.java),
            FinishingResultTransition(this)::createTransition
        )
    }
}
