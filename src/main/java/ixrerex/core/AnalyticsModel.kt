/*
 * Holds analytics state stored under the "AnalyticsModel" key: sync and time-window values, an
 * upload flag, two event lists, a session ID, batch size and an on/off switch.
 */
package ixrerex.core

import com.ixrerex.analytics.AnalyticsEvent
import com.ixrerex.commons.PersistWith
import com.ixrerex.core.model.StaticModel
import com.ixrerex.core.util.concurrentMutableListOf
import java.util.UUID

@PersistWith("AnalyticsModel")
class AnalyticsModel : StaticModel {
    var lastSyncTime: Long = 0

    var startTime: Long = 0

    var endTime: Long = 0

    var uploading: Boolean = false

    val events = concurrentMutableListOf<AnalyticsEvent>()
    val pendingEvents = concurrentMutableListOf<AnalyticsEvent>()

    /**
     * Each new instance gets a fresh random ID, and the private setter means only this class can
     * replace it.
     */
    var sessionId: UUID = UUID.randomUUID()
        private set

    var maxBatchSize: Int = 10

    var enabled: Boolean = true
}
