package com.jallelor.sdk.telemetry

import android.app.Activity
import android.content.Context
import com.jallelor.sdk.JalleLor
import com.jallelor.sdk.JalleLorSessionState
import com.jallelor.sdk.JalleLorState
import com.jallelor.sdk.core.exception.CaptureAlreadyActiveException
import com.jallelor.sdk.core.exception.JalleLorException
import com.jallelor.sdk.core.exception.MultiWindowUnsupportedException
import com.jallelor.sdk.session.SessionObserver
import com.jallelor.sdk.scanner.RejectedSession
import com.jallelor.sdk.scanner.SessionHandle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Provides access to functionality shared between all SDK components. */
internal object InternalRoot {
    /** Observer for the current session. */
    var observer: SessionObserver? = null

    /** Mutex that restricts access to the current session. */
    private val mutex = Mutex()

    /** The current session. */
    private var session: JalleLor.Session? = null

    /** Flow of session state updates. */
    val sessionState: MutableStateFlow<JalleLorSessionState?> = MutableStateFlow(null)

    /**
     * Indicates if there is an active session (in progress)
     *
     * @return,  Boolean, Indicates if there is an active session
     */
    private val hasActiveSession: Boolean get() = session?.isActive ?: false

    /**
     * Return the current session.
     *
     * @return The current session.
     */
    internal suspend fun currentSession(): JalleLor.Session? =
        mutex.withLock {
            // Read under the mutex so it cannot interleave with createSession.
            session
        }

    /**
     * Create a new session.
     *
     * @param token   jalleLor session's token.
     * @return The jalleLor session.
     */
    internal suspend fun createSession(
        context: Context,
        token: String,
        sessionFactory: () -> SessionHandle,
    ): JalleLor.Session = mutex.withLock {
        try {
            // A running session blocks a new one; the caller gets an error session and the stored
            // one is kept.
            if (hasActiveSession) {
                RejectedSession(token, JalleLorState.Error(CaptureAlreadyActiveException(context)))
            } else if ((context as? Activity)?.isInMultiWindowMode == true) {
                RejectedSession(token, JalleLorState.Error(MultiWindowUnsupportedException(context)))
            } else {
                val newSession = sessionFactory()
                // The stored session is replaced only when the factory returns.
                session = newSession
                newSession
            }
        } catch (exception: JalleLorException) {
            exception.printStackTrace()
            RejectedSession(token, JalleLorState.Error(exception))
        }
    }
}
