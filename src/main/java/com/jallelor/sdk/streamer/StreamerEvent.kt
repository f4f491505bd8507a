/*
 * A sealed set of streamer reports: connection steps, a received claim, progress values, a final
 * result, a reset, finishing and an error.
 */
package com.jallelor.sdk.streamer

import com.jallelor.sdk.claim.Claim
import com.jallelor.sdk.core.exception.JalleLorException
import com.jallelor.sdk.result.StreamingResult

/** What the streamer reports back. */
sealed class StreamerEvent {
    object Connecting : StreamerEvent()
    object Connected : StreamerEvent()
    class ClaimReceived(val value: Claim) : StreamerEvent()
    class Progress(val value: Double) : StreamerEvent()
    class Result(val value: StreamingResult) : StreamerEvent()
    /** The socket went away before the session ended. */
    object Reset : StreamerEvent()
    object Finished : StreamerEvent()
    class Error(val value: JalleLorException) : StreamerEvent()

    /**
     * toString gives only the class name, so the payload is left out; a Progress(0.5) prints as
     * Progress.
     */
    override fun toString(): String = javaClass.simpleName
}
