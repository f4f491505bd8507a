/*
 * Finds out once, at construction, which of the required sensor types can actually be registered,
 * and publishes that set to sensorsAvailable. After that, a coroutine keeps the data listener
 * registered only while sensorEvents has at least one subscriber and the sampling period is
 * nonzero. Each reading is normalized before it is emitted into sensorEvents. doStop removes every
 * registration.
 */
package com.jallelor.sdk.scanner

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import com.jallelor.sdk.encoder.stats.simpleNameOf
import com.jallelor.sdk.sensors.SensorSource
import com.jallelor.sdk.utils.BaseCoroutineScope
import com.jallelor.sdk.utils.OrientationUtils
import kotlinx.coroutines.launch

internal class SensorSampler(
    context: Context,
    private val sensorEvents: MutableSharedFlow<SensorReading>,
    private val sensorsAvailable: MutableStateFlow<SensorTypes>,
    private val sensorsRequired: SensorTypes,
    private val sensorsSamplingPeriodUs: StateFlow<Long>,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : BaseCoroutineScope(defaultDispatcher), SensorSource {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /**
     * Maps the subscriber count to count > 0 and drops repeats, so counts 0, 1, 2, 1, 0 yield only
     * false, true, false, and sensors are registered only when the first subscriber arrives and
     * unregistered when the last one leaves.
     */
    private val activeListenerFlow = sensorEvents.subscriptionCount.positiveCount().distinctUntilChanged()

    private val probeListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {}
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            event?.let {
                val samples = normalizeValues(it.sensor.type, it.values)
                // tryEmit does not suspend on the sensor callback thread; its result is ignored,
                // so a reading that the shared flow cannot accept is not retried.
                sensorEvents.tryEmit(SensorReading(it.sensor.type, it.sensor.name, samples))
            }
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) { }
    }

    init {
        probeAvailableSensors()
        launch {
            // Pairing the period with the activity flag and dropping repeated pairs means only a
            // real change re-registers, e.g. (20000, true) registers at 20000 µs, then (10000,
            // true) unregisters and registers again at 10000 µs.
            combine(sensorsSamplingPeriodUs, activeListenerFlow) { period, isActive -> Pair(period, isActive) }
                .distinctUntilChanged().collect {
                // Every change starts from no registrations, so going inactive or changing the
                // period leaves no listener at the old setting.
                unregisterAll()
                if(it.second) {
                    registerListeners(it.first.toLong())
                }
            }
        }
    }

    // Acceleration-type values are converted to multiples of Earth gravity;
    // rotation vectors are converted to orientation angles
    private fun normalizeValues(sensorType: Int, values: FloatArray): FloatArray =
        when {
            // Divides each axis by 9.81, so a reading of 9.81 m/s² becomes 1.0.
            sensorType in accelerationTypes -> FloatArray(values.size) { values[it] / 9.81f }
            sensorType == Sensor.TYPE_ROTATION_VECTOR -> OrientationUtils.getOrientationFromRotationVector(values)
            else -> values
        }

    private fun registerListeners(period: Long) {
        // A period of zero acts as sampling off: the caller has just unregistered everything, so
        // no sensor stays registered.
        if(period == 0L) return
        sensorsRequired.types.forEach {
            sensorManager.getDefaultSensor(it)?.let { sensor ->
                sensorManager.registerListener(listener, sensor, period.toInt())
            }
        }
    }

    /**
     * A type counts as available only if a default sensor exists and registering the probe
     * listener on it returns true.
     */
    private fun probeAvailableSensors() {
        val available = sensorsRequired.types.filterTo(mutableSetOf()) { sensorType ->
            sensorManager.getDefaultSensor(sensorType)?.let { sensor ->
                sensorManager.registerListener(probeListener, sensor, SensorManager.SENSOR_DELAY_NORMAL).also { registered ->
                    if (registered) {
                        simpleNameOf(this@SensorSampler)
                        "SensorSampling: Sensor Available=${sensor.name}"
                    }
                    // The probe registration is removed right away, whether or not it succeeded,
                    // so probing leaves no listener behind.
                    sensorManager.unregisterListener(probeListener, sensor)
                }
            } == true
        }
        // The result is stored in a MutableStateFlow, so this tryEmit replaces the current value
        // rather than queueing.
        sensorsAvailable.tryEmit(SensorTypes(available))
    }

    private fun unregisterAll() {
        sensorsRequired.types.forEach {
            // Sensors are looked up again by type; types with no default sensor are skipped, just
            // as they are in registerListeners.
            sensorManager.getDefaultSensor(it)?.let { sensor ->
                sensorManager.unregisterListener(listener, sensor)
            }
        }
    }

    override fun doStop() {
        unregisterAll()
    }

    /**
     * A cold Flow: every collection collects the upstream again and forwards value > 0 for each
     * Int it receives.
     */
    private class PositiveCountFlow(private val upstream: Flow<Int>) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            upstream.collect(collector.toPositiveIntCount())
        }

        private class PositiveCountCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Int> {
            override suspend fun emit(value: Int) {
                collector.emit(value > 0)
            }
        }

        companion object {
            private fun FlowCollector<Boolean>.toPositiveIntCount() = PositiveCountCollector(this)
        }
    }

    private companion object {
        /**
         * Readings from these three types are divided by 9.81 in normalizeValues.
         */
        val accelerationTypes = setOf(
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
        fun Flow<Int>.positiveCount(): Flow<Boolean> =
            PositiveCountFlow(this)
    }
}
