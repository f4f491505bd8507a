/*
 * Wraps a set of sensor type codes used to check sensor availability.
 */
package com.jallelor.sdk.scanner

data class SensorTypes(val types: Set<Int>)
