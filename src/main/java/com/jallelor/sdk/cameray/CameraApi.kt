package com.jallelor.sdk.cameray

import android.graphics.SurfaceTexture

/** What the preview renderer asks of the camera: draw the preview into its texture, or stop. */
interface CameraApi {
    fun startPreview(texture: SurfaceTexture)
    fun stopPreview()
}
