/*
 * Keeps the latest reading from the ambient light sensor so that other code can poll it through
 * level().
 */
package com.jallelor.sdk.light

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/** Reads the ambient light sensor; the level is -1 until a reading arrives or without a sensor. */
internal class LightMeter(context: Context) : SensorEventListener {
    private val sensorManager = context.getSystemService(SensorManager::class.java)

    /**
     * Volatile, so a reader on another thread sees the value the sensor callback last wrote.
     */
    @Volatile
    private var lux = -1f

    fun start() {
        sensorManager?.getDefaultSensor(Sensor.TYPE_LIGHT)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    fun stop() {
        // Unregisters this listener from every sensor; the last reading is kept and is not reset
        // to -1.
        sensorManager?.unregisterListener(this)
    }

    fun level(): Float = lux

    override fun onSensorChanged(event: SensorEvent) {
        // For a light sensor, values[0] is the illuminance in lux.
        lux = event.values[0]
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
