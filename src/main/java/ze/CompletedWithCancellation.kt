/*
 * Pairs a result with the callback to run on its cancellation.
 */
package ze

internal data class CompletedWithCancellation(
    @JvmField val result: Any?,
    @JvmField val onCancellation: (cause: Throwable) -> Unit
)
