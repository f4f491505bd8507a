package com.jallelor.sdk.scanner

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import be.r_2
import ce.s0_2
import cf.c_2
import cf.d_2
import cf.e_2
import cf.g0_2
import cf.s_2
import cf.t_2
import com.jallelor.sdk.encoder.stats.simpleNameOf
import com.jallelor.sdk.sensors.SensorSource
import com.jallelor.sdk.utils.BaseCoroutineScope
import com.jallelor.sdk.utils.OrientationUtils
import kotlinx.coroutines.launch
import ze.y0_2

internal class SensorSampler(
    context: Context,
    private val sensorEvents: s_2<SensorEvent2>,
    private val sensorsAvailable: t_2<SensorTypes>,
    private val sensorsRequired: SensorTypes,
    private val sensorsSamplingPeriodUs: g0_2<Long>,
    defaultDispatcher: ze.g0_2 = y0_2.a(),
) : BaseCoroutineScope(defaultDispatcher), SensorSource {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /**
     * Reduces the count from sensorEvents.e() to true while it is above zero.
     */
    private val activeListenerFlow = e_2.k(sensorEvents.e().positiveCount())

    private val probeListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {}
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            event?.let {
                // Null events are ignored.
                val samples = normalizeValues(it.sensor.type, it.values)
                sensorEvents.d(SensorEvent2(it.sensor.type, it.sensor.name, samples))
            }
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) { }
    }

    init {
        // Availability is probed once, at construction, before any collection starts.
        probeAvailableSensors()
        launch {
            e_2.k(
                e_2.u(sensorsSamplingPeriodUs, activeListenerFlow) { period, isActive -> r_2(period, isActive) }
            ).collect {
                // Every emission first drops all registrations, so the listener never stays
                // registered at an earlier period and stays unregistered when the flag is false.
                unregisterAll()
                if(it.d()) {
                    registerListeners(it.c().toLong())
                }
            }
        }
    }

    // Acceleration-type values are converted to multiples of Earth gravity;
    // rotation vectors are converted to orientation angles
    private fun normalizeValues(sensorType: Int, values: FloatArray): FloatArray =
        when {
            // Divides by 9.81 to give multiples of gravity, e.g. 19.62 m/s² becomes 2.0.
            sensorType in accelerationTypes -> FloatArray(values.size) { values[it] / 9.81f }
            sensorType == Sensor.TYPE_ROTATION_VECTOR -> OrientationUtils.getOrientationFromRotationVector(values)
            else -> values
        }

    private fun registerListeners(period: Long) {
        // A zero period registers nothing, even when the flag asks for listening.
        if(period == 0L) return
        simpleNameOf(this@SensorSampler)
        sensorsRequired.types.forEach {
            // Types with no default sensor are skipped silently. The int argument is the sampling
            // period in microseconds.
            sensorManager.getDefaultSensor(it)?.let { sensor ->
                sensorManager.registerListener(listener, sensor, period.toInt())
            }
        }
    }

    private fun probeAvailableSensors() {
        // A type counts as available only if a default sensor exists and a test registration
        // returns true; the result is always a subset of sensorsRequired.
        val available = sensorsRequired.types.filterTo(mutableSetOf()) { sensorType ->
            sensorManager.getDefaultSensor(sensorType)?.let { sensor ->
                sensorManager.registerListener(probeListener, sensor, SensorManager.SENSOR_DELAY_NORMAL).also { registered ->
                    if (registered) {
                        simpleNameOf(this@SensorSampler)
                        "SensorSampling: Sensor Available=${sensor.name}"
                    }
                    // The probe listener is removed at once; it only tests whether registration
                    // succeeds.
                    sensorManager.unregisterListener(probeListener, sensor)
                }
            } == true
        }
        sensorsAvailable.d(SensorTypes(available))
    }

    private fun unregisterAll() {
        sensorsRequired.types.forEach {
            sensorManager.getDefaultSensor(it)?.let { sensor ->
                sensorManager.unregisterListener(listener, sensor)
            }
        }
    }

    override fun doStop() {
        unregisterAll()
    }

    private class PositiveCountFlow(private val upstream: c_2<Int>) : c_2<Boolean> {
        override suspend fun collect(collector: d_2<Boolean>) {
            upstream.collect(collector.toPositiveIntCount())
        }

        private class PositiveCountCollector(private val collector: d_2<Boolean>) : d_2<Int> {
            override suspend fun emit(value: Int) {
                // Zero and negative counts both give false.
                collector.emit(value > 0)
            }
        }

        companion object {
            private fun d_2<Boolean>.toPositiveIntCount() = PositiveCountCollector(this)
        }
    }

    private companion object {
        val accelerationTypes = s0_2.g(
            Sensor.TYPE_LINEAR_ACCELERATION,
            Sensor.TYPE_GRAVITY,
            Sensor.TYPE_ACCELEROMETER
        )

        /**
         * Reduces input type to Boolean value indicating whether current input is positive
         *
         * 0 -> false
         * 1 -> true
         * 2 -> true
         * -2 -> false
         */
        fun c_2<Int>.positiveCount(): c_2<Boolean> =
            PositiveCountFlow(this)
    }
}
