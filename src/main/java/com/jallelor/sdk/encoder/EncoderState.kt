/*
 * Encoder progress as a closed hierarchy: a failure that carries its exception, and singleton
 * started and done markers that callers match by phase.
 */
package com.jallelor.sdk.encoder

import com.jallelor.sdk.core.exception.JalleLorException

/** The encoder's progress. */
sealed class EncoderState {
    class Error(val value: JalleLorException) : EncoderState()

    sealed class StartState : EncoderState() {
        object STARTED : StartState()
    }

    sealed class DoneState : EncoderState() {
        object DONE : DoneState()
    }
}
