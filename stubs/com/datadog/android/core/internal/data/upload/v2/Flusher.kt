// Stand-in for the Datadog SDK core's Flusher (an AAR): flushes stored data through an uploader.
package com.datadog.android.core.internal.data.upload.v2

internal interface Flusher {
    fun flush(uploader: DataUploader)
}
