package com.jallelor.sdk.capability

import com.jallelor.sdk.cameray.CameraConfig
import com.jallelor.sdk.public_.SessionInfo

/** What the device profile says about the camera to use. */
class DeviceCapabilities(private val deviceProfile: SessionInfo) {
    val cameraConfig: CameraConfig get() = deviceProfile.cameraConfig ?: CameraConfig.CAMERA2
}
