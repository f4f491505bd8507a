/*
 * Groups readings keyed by an int with an id, a first and last timestamp in milliseconds, and a
 * private per-key count map. Equality and hash cover all five fields, with sensorData compared
 * through each SensorReading.
 */
package com.jallelor.sdk.scanner

class SensorSample(
    val id: Int,
    val firstTimeStampMs: Long,
    val lastTimeStampMs: Long,
    sensorData: Map<Int, SensorReading>,
    private val sampleCountDebug: Map<Int, Int>
) {
    /**
     * Readable from outside but assignable only inside this class.
     */
    var sensorData: Map<Int, SensorReading> = sensorData
        private set

    /**
     * Unlike SensorReading, this accepts subclasses, because it checks with is rather than
     * javaClass.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SensorSample) return false

        if (id != other.id) return false
        if (firstTimeStampMs != other.firstTimeStampMs) return false
        if (lastTimeStampMs != other.lastTimeStampMs) return false
        // Map equality uses SensorReading.equals, so each event's creation timestamp must match
        // too.
        if (sensorData != other.sensorData) return false
        // sampleCountDebug is private yet still decides equality, so samples whose public fields
        // match can differ.
        if (sampleCountDebug != other.sampleCountDebug) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + firstTimeStampMs.hashCode()
        result = 31 * result + lastTimeStampMs.hashCode()
        // A map's hash sums its entries' hashes, which include each reading's timestamp, keeping
        // hashCode consistent with equals.
        result = 31 * result + sensorData.hashCode()
        result = 31 * result + sampleCountDebug.hashCode()
        return result
    }

    override fun toString(): String {
        // sensorData prints through SensorReading.toString, which omits timestamps.
        return "SensorSample(id=$id, " +
                "firstTimeStampMs=$firstTimeStampMs, " +
                "lastTimeStampMs=$lastTimeStampMs, " +
                "sensorData=$sensorData, " +
                "sampleCountDebug=$sampleCountDebug)"
    }
}
