package ze

import kotlin.coroutines.CoroutineContext

/*
 * The same-package pieces that the coroutine states in this folder build on: a small holder of a
 * coroutine's state, an event loop, a time source and the class-name helper. No job reaches them.
 */

internal abstract class AbstractCoroutine<T>(val parentContext: CoroutineContext, initParentJob: Boolean, active: Boolean) {
    /** The result, or [CompletedExceptionally]; [NOT_COMPLETED] until [complete] runs. */
    @Volatile
    var state: Any? = NOT_COMPLETED
        private set

    open val isScopedCoroutine: Boolean get() = false

    val isCompleted: Boolean get() = state !== NOT_COMPLETED

    protected open fun afterCompletion(state: Any?) {}

    fun complete(result: Any?) {
        state = result
        afterCompletion(result)
    }

    /** Cancels with [cause]: the state becomes [CompletedExceptionally]. */
    fun cancelCoroutine(cause: Throwable): Boolean {
        if (isCompleted) return false
        complete(CompletedExceptionally(cause))
        return true
    }

    private companion object {
        val NOT_COMPLETED = Any()
    }
}

internal abstract class EventLoop {
    private var useCount = 0L

    /** Runs one queued event; returns the nanoseconds to wait for the next. */
    abstract fun processNextEvent(): Long

    fun incrementUseCount() { useCount++ }

    fun decrementUseCount() { useCount-- }
}

/** The time source hook; without a test time source there is nothing to do. */
internal object TimeSource {
    fun hook() {}
}

internal object DebugStrings {
    fun classSimpleName(any: Any): String = any::class.java.simpleName
}

internal fun registerTimeLoopThread() {}

internal fun unregisterTimeLoopThread() {}

internal fun Any?.unboxState(): Any? = this
