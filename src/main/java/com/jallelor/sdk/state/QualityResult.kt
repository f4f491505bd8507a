package com.jallelor.sdk.state

import com.jallelor.sdk.quality.QualitySnapshot

/** The quality result of one frame: the face condition and the values it was decided on. */
data class QualityResult(val state: FaceCondition, val lightingValues: QualitySnapshot) {
    val isValid: Boolean get() = state == FaceCondition.READY
}
