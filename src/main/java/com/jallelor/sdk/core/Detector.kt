package com.jallelor.sdk.core

import android.graphics.Bitmap
import com.jallelor.sdk.face.model.FaceFeature
import com.jallelor.sdk.state.QualityResult

/** The GPA lighting check: frame quality from the server's expressions plus the light sensor. */
interface Detector {
    /** Null until the claim and the camera are known. */
    fun processFrame(bitmap: Bitmap, faceFeature: FaceFeature?): QualityResult?
    fun getDebugInfo(): String?
    fun getQuality(): Double?
    fun getFaceCrop(): Bitmap?
    /** Ambient light in lux. */
    fun getLightLevel(): Float
    fun stop()
}
