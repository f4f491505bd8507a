package com.jallelor.sdk.cameray

/** The camera API a device is driven through. */
enum class CameraConfig { CAMERA1, CAMERA2 }
