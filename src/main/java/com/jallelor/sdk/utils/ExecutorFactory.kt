/*
 * Builds one-thread daemon executors whose thread carries the given name and priority.
 */
package com.jallelor.sdk.utils

import java.util.concurrent.Executor
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Named single-thread executors. */
internal object ExecutorFactory {
    enum class ThreadPriority(val value: Int) { LOW(Thread.MIN_PRIORITY), MEDIUM(Thread.NORM_PRIORITY), HIGH(Thread.MAX_PRIORITY) }

    /** RUN_TASK_ONLY_IF_IDLE drops a task handed in while the thread is busy; QUEUE keeps it. */
    enum class ExecutionPolicy { RUN_TASK_ONLY_IF_IDLE, QUEUE }

    /**
     * With a SynchronousQueue, a task is accepted only when the one thread can take it at once;
     * otherwise DiscardPolicy drops it silently. QUEUE uses an unbounded LinkedBlockingQueue, so
     * tasks wait their turn in order.
     */
    fun newSingleThreadExecutor(name: String, priority: ThreadPriority, policy: ExecutionPolicy): Executor =
        ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS,
            if (policy == ExecutionPolicy.RUN_TASK_ONLY_IF_IDLE) SynchronousQueue() else java.util.concurrent.LinkedBlockingQueue(),
            { runnable -> Thread(runnable, name).apply { this.priority = priority.value; isDaemon = true } },
            ThreadPoolExecutor.DiscardPolicy()
        )
}
