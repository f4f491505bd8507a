package com.jallelor.sdk.claim

import android.content.Context
import kotlin.math.roundToInt

/** The header shown while a session is processed. */
internal object HeaderBuilder {
    /** The assurance, the share done and the session, e.g. "Liveness 45% (session 1b2c3d4e)". */
    fun build(context: Context, sessionId: String, progress: Double, assurance: String): String =
        "$assurance ${(progress * 100).roundToInt()}% (session ${sessionId.take(8)})"
}
