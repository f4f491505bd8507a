/*
 * Reports how many processors the Java runtime can use.
 */
package com.ixrerex.core.environment

/** The device's processors. */
object CpuInfo {
    @JvmStatic
    fun getCpuCount(): Int = Runtime.getRuntime().availableProcessors()
}
