package ixrerex.docfinder

/**
 * Document classifier result entry describing a label, its confidence and whether it's above the
 * given threshold.
 */
internal data class DocumentClassifierResult(
    val label: String,
    val index: Int,
    val confidence: Float,
    val aboveThreshold: Boolean
)
