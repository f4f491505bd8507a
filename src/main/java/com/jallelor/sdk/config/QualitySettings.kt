package com.jallelor.sdk.config

/**
 * A frame's exposure metadata: maxBrightness is the ISO, targetFaceSize the f-number,
 * minFaceBrightness the exposure time in seconds, size an exposure value that overrides the
 * computed one, faceDistance the focus distance and baseValue the face scale; alpha to xi are
 * extra values the device reports. A null value is one the camera did not give.
 */
data class QualitySettings(
    val faceDistance: Double? = null,
    val maxBrightness: Double? = null,
    val targetFaceSize: Double? = null,
    val size: Double? = null,
    val minFaceBrightness: Double? = null,
    val baseValue: Double? = null,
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
