package com.jallelor.sdk.config

/**
 * A frame's exposure metadata: exposureTime is in seconds, size is an exposure value that overrides
 * the computed one; alpha to xi are
 * extra values the device reports. A null value is one the camera did not give.
 */
data class QualitySettings(
    val focusDistance: Double? = null,
    val iso: Double? = null,
    val fNumber: Double? = null,
    val size: Double? = null,
    val exposureTime: Double? = null,
    val faceScale: Double? = null,
    val alpha: Double? = null,
    val beta: Double? = null,
    val gamma: Double? = null,
    val delta: Double? = null,
    val epsilon: Double? = null,
    val zeta: Double? = null,
    val eta: Double? = null,
    val theta: Double? = null,
    val iota: Double? = null,
    val kappa: Double? = null,
    val lambda: Double? = null,
    val mu: Double? = null,
    val nu: Double? = null,
    val xi: Double? = null,
)
