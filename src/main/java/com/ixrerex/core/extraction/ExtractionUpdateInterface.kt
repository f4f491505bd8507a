package com.ixrerex.core.extraction

/**
 * An update an extraction client publishes while it processes frames: one of the
 * [ExtractionUpdateState] values and the data that goes with it.
 */
interface ExtractionUpdateInterface<T> {
    val state: Int?
    val data: T?

    companion object {
        @JvmStatic
        fun build(state: Int, data: Any?): ExtractionUpdateInterface<Any?> = Update(state, data)
    }

    private data class Update(override val state: Int?, override val data: Any?) : ExtractionUpdateInterface<Any?>
}
