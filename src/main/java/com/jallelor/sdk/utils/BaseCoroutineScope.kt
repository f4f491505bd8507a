package com.jallelor.sdk.utils

import com.jallelor.sdk.encoder.stats.simpleNameOf
import com.jallelor.sdk.logging.IPLog
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** A component's own scope: its coroutines end with [stop], and their failures go to [handleCoroutineException]. */
abstract class BaseCoroutineScope(dispatcher: CoroutineDispatcher = Dispatchers.Default) : CoroutineScope {
    val job = SupervisorJob()

    override val coroutineContext: CoroutineContext =
        dispatcher + job + CoroutineExceptionHandler { context, throwable -> handleCoroutineException(context, throwable) }

    fun stop() {
        doStop()
        job.cancel()
    }

    protected open fun doStop() {
    }

    open fun handleCoroutineException(coroutineContext: CoroutineContext, throwable: Throwable) {
        IPLog.e(simpleNameOf(this), throwable.toString())
    }
}
