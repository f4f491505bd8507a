package com.jallelor.sdk.detector

import android.graphics.Bitmap
import com.jallelor.sdk.face.model.FaceFeature

/** Finds the face in a frame; null when there is none. */
internal interface FaceDetectorContract {
    suspend fun detectFace(bitmap: Bitmap): FaceFeature?
    fun setOmega(omega: Double)
    fun stop()
}
