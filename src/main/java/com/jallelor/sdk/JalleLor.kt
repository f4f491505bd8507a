package com.jallelor.sdk

import android.content.Context
import com.jallelor.sdk.core.InternalOptions
import com.jallelor.sdk.core.exception.JalleLorException
import com.jallelor.sdk.scanner.ClientOptions
import com.jallelor.sdk.static_.AppComponentImpl
import com.jallelor.sdk.static_.SessionComponent
import com.jallelor.sdk.telemetry.FailureResult
import com.jallelor.sdk.telemetry.InternalRoot
import com.jallelor.sdk.telemetry.SuccessResult
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking

/** The SDK's entry: starts a liveness or genuine-presence session and reports its states. */
object JalleLor {

    /** A started session. */
    interface Session {
        val uuid: UUID
        val token: String
        val currentState: JalleLorState
        val isActive: Boolean
        fun cancel()
    }

    /** Every state of every session, with the session it belongs to. */
    val sessionState: StateFlow<JalleLorSessionState?> get() = InternalRoot.sessionState

    /** Starts a session on the server at [streamingUrl] for [token]; a second one while one runs ends in an error. */
    @JvmStatic
    @JvmOverloads
    fun startSession(
        context: Context,
        streamingUrl: String,
        token: String,
        options: ClientOptions = ClientOptions(),
        internalOptions: InternalOptions = InternalOptions()
    ): Session = runBlocking {
        InternalRoot.createSession(context, token) {
            SessionComponent(AppComponentImpl(context), streamingUrl, token, options, internalOptions).sessionHandle
        }
    }
}

/** Connecting → Connected → Processing… → Success | Failure | Error | Cancelled. */
sealed class JalleLorState {
    data object Connecting : JalleLorState()
    data object Connected : JalleLorState()
    data class Processing(val progress: Double, val header: String) : JalleLorState()
    data class Success(val result: SuccessResult) : JalleLorState()
    data class Failure(val result: FailureResult) : JalleLorState()
    data class Error(val exception: JalleLorException) : JalleLorState()
    data class Cancelled(val source: CancelSource) : JalleLorState()
}

/** A state together with the session it belongs to. */
data class JalleLorSessionState(val session: JalleLor.Session, val state: JalleLorState)

/** Who cancelled a session. */
enum class CancelSource { APP, USER }

object CommonApi {
    /** A device key: its public half and a signer. */
    interface KeyPair {
        val publicKey: com.jallelor.sdk.crypto.PublicKey
        fun sign(data: ByteArray): ByteArray
    }
}
