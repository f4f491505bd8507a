/*
 * Implements Flusher with a flush that ignores the uploader entirely.
 */
package com.datadog.android.core.internal.data.upload.v2

internal class NoOpFlusher : Flusher {
    override fun flush(uploader: DataUploader) {
        // do nothing
    }
}
