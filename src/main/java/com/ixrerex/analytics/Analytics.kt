package com.ixrerex.analytics

import com.ixrerex.core.util.concurrentMutableListOf

/** One analytics event: its category, name, values and time. */
class AnalyticsEvent(val category: String, val name: String, val values: Any?, val timestamp: Long = System.currentTimeMillis()) {
    override fun toString() = "$category:$name${values?.let { "=$it" } ?: ""}"
}

/** Extra values of an event, by name. */
class MetaInfo : LinkedHashMap<String, Any?>()

/** The events the mobile SDK reports. */
object MobileEvents {
    @JvmStatic
    fun userAction(name: String, values: Any? = null) = AnalyticsEvent("userAction", name, values)

    @JvmStatic
    fun misc(name: String, metaInfo: MetaInfo? = null) = AnalyticsEvent("misc", name, metaInfo)

    @JvmStatic
    fun performance(tag: String, metaInfo: MetaInfo) = AnalyticsEvent("performance", tag, metaInfo)
}

/** The session's analytics events, collected in order. */
object Analytics {
    val events = concurrentMutableListOf<AnalyticsEvent>()

    @JvmStatic
    fun add(event: AnalyticsEvent) {
        events.add(event)
    }
}
