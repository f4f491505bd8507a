package com.jallelor.sdk.camera

/**
 * The camera a session films with: its sensor's mounting angle in degrees ([orientation]), which
 * way it faces (a CameraCharacteristics.LENS_FACING value) and its focal length in mm.
 */
data class CameraInfo(val orientation: Int, val cameraLensFacing: Int, val focalLength: Double)
