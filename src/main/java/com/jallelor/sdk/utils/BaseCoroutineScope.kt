package com.jallelor.sdk.utils

import com.jallelor.sdk.encoder.stats.simpleNameOf
import com.jallelor.sdk.logging.IPLog
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * A component's own scope: [stop] releases what the component holds (work that [doStop] launches
 * still runs in this scope), and coroutine failures go to [handleCoroutineException].
 */
abstract class BaseCoroutineScope(dispatcher: CoroutineDispatcher = Dispatchers.Default) : CoroutineScope {
    val job = SupervisorJob()

    override val coroutineContext: CoroutineContext =
        dispatcher + job + CoroutineExceptionHandler { context, throwable -> handleCoroutineException(context, throwable) }

    fun stop() {
        doStop()
    }

    protected open fun doStop() {
    }

    open fun handleCoroutineException(coroutineContext: CoroutineContext, throwable: Throwable) {
        IPLog.e(simpleNameOf(this), throwable.toString())
    }
}
