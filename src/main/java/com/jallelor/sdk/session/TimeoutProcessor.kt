/*
 * Runs a timeout action once after a fixed delay, handing it from a Timer thread to a
 * single-thread executor. Each schedule call first cancels any pending timer, so only the latest
 * action can fire. Scheduling and cancelling share one lock.
 */
package com.jallelor.sdk.session

import com.jallelor.sdk.utils.ExecutorFactory
import java.util.Timer
import java.util.TimerTask

internal class TimeoutProcessor(private val timeoutMillis: Long) {

    private val executor = ExecutorFactory.newSingleThreadExecutor(
        "TimeoutProcessor",
        ExecutorFactory.ThreadPriority.MEDIUM,
        ExecutorFactory.ExecutionPolicy.RUN_TASK_ONLY_IF_IDLE
    )

    private val lock = Any()
    private var timer: Timer? = null

    fun schedule(timeoutAction: () -> Unit) {
        synchronized(lock) {
            // Calling cancel here re-enters the same lock, which works because JVM monitors are
            // reentrant.
            cancel()
            timer = Timer().also { timer ->
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        executor.execute {
                            timeoutAction()
                        }
                    }
                }, timeoutMillis)
            }
        }
    }

    fun cancel() {
        synchronized(lock) {
            timer?.cancel()
            timer = null
        }
    }
}
