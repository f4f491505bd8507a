package com.jallelor.sdk.capture

import android.graphics.SurfaceTexture
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.cameray.CameraApi
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Hands the renderer's texture to the session's camera through [textureFlow] (the camera starts
 * its preview on a texture and stops on null).
 */
internal class CameraApiImpl(private val textureFlow: MutableSharedFlow<SurfaceTexture?>, val cameraInfo: CameraInfo) : CameraApi {
    override fun startPreview(texture: SurfaceTexture) {
        textureFlow.tryEmit(texture)
    }

    override fun stopPreview() {
        textureFlow.tryEmit(null)
    }
}
