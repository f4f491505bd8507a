package com.jallelor.sdk.camera

import com.jallelor.sdk.cameray.CameraOptions

/**
 * The camera a session films with: its sensor's mounting angle in degrees ([orientation]), which
 * way it faces and its focal length in mm.
 */
data class CameraInfo(val orientation: Int, val cameraLensFacing: CameraOptions, val focalLength: Double)
