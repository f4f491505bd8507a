package com.jallelor.sdk.cameray

/** The camera API a device profile uses; only CAMERA1 gates frame analysis by exposure lock. */
enum class CameraConfig { CAMERA1, CAMERA2 }
