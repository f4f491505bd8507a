package com.jallelor.sdk.utils

import com.jallelor.sdk.cameray.Orientation

object OrientationUtils {
    @JvmStatic
    fun toDouble(value: Float): Double = value.toDouble()

    @JvmStatic
    fun toFloat(value: Double): Float = value.toFloat()

    /**
     * The orientation of the camera image on the display: the sensor's mounting angle (degrees,
     * clockwise) plus the display's rotation, e.g. a 270 sensor on a portrait display is
     * REVERSE_LANDSCAPE.
     */
    @JvmStatic
    fun getAngleOfCameraRelativeToDisplay(sensorOrientation: Int, displayOrientation: Orientation): Orientation {
        val angle = ((sensorOrientation + displayOrientation.angleDegrees) % 360 + 360) % 360
        return Orientation.values().first { it.angleDegrees == angle / 90 * 90 }
    }

    /** Azimuth, pitch and roll in radians from a rotation vector reading. */
    @JvmStatic
    fun getOrientationFromRotationVector(values: FloatArray): FloatArray {
        val matrix = FloatArray(9)
        android.hardware.SensorManager.getRotationMatrixFromVector(matrix, values)
        return android.hardware.SensorManager.getOrientation(matrix, FloatArray(3))
    }
}
