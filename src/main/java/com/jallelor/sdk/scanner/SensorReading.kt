/*
 * Holds one sensor event's type, name and values, stamped with the monotonic clock when the object
 * is created. Equality and hash include that stamp, so identical data built at different times is
 * unequal.
 */
package com.jallelor.sdk.scanner

import com.jallelor.sdk.encoder.stats.MonotonicClock

class SensorReading(
    private val type: Int,
    private val name: String,
    private val values: FloatArray
) {

    private val timestamp: Long = MonotonicClock.INSTANCE.currentMillis()

    fun getTimestamp(): Long { return timestamp }
    fun getType(): Int { return type }
    fun getValues(): FloatArray { return values }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        // Comparing exact classes means a subclass instance never equals a SensorReading.
        if (javaClass != other?.javaClass) return false

        other as SensorReading

        if (type != other.type) return false
        if (name != other.name) return false
        // contentEquals compares elements, whereas != on arrays would compare references.
        if (!values.contentEquals(other.values)) return false
        return timestamp == other.timestamp
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + values.contentHashCode()
        result = 31 * result + timestamp.hashCode()
        return result
    }

    override fun toString(): String {
        // The timestamp is left out, so unequal readings can print identically.
        return "SensorEvent(type=$type, name=$name, values=${values.contentToString()})"
    }

}
