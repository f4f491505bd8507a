package ze

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

/**
 * Class for an internal state of a job that was cancelled (completed exceptionally).
 *
 * @param cause the exceptional completion cause.
 * @param handled whether the exception is already marked as "handled".
 *
 */
internal open class CompletedExceptionally(
    @JvmField val cause: Throwable,
    handled: Boolean = false
) {

    /**
     * AtomicIntegerFieldUpdater needs a volatile Int field, so the flag is 0 or 1 rather than a
     * Boolean.
     */
    @Volatile
    private var _handled: Int = if (handled) 1 else 0

    val handled: Boolean get() = handledUpdater.get(this) != 0

    /**
     * Only the first caller that flips 0 to 1 gets true. Every later call returns false.
     */
    fun makeHandled(): Boolean = handledUpdater.compareAndSet(this, 0, 1)
    override fun toString(): String = "${DebugStrings.classSimpleName(this)}[$cause]"

    private companion object {
        // the updater looks the field up by its name
        private val handledUpdater: AtomicIntegerFieldUpdater<CompletedExceptionally> =
            AtomicIntegerFieldUpdater.newUpdater(CompletedExceptionally::class.java, "_handled")
    }
}
