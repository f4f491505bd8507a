/*
 * Passes each non-null frame count to the socket session; null values are skipped.
 */
package com.jallelor.sdk.scanner

import kotlinx.coroutines.flow.FlowCollector

class StreamerCountCollector(
    private val streamer: StreamerImpl
) : FlowCollector<Int?> {

    override suspend fun emit(value: Int?) {
        value?.let { streamer.streamingClient.setFrameCount(it) }
    }
}
