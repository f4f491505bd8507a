/*
 * Keeps the latest result, update and error from an extraction so a caller can read them later. It
 * also merges a new model with the stored result through the injected mergeResults function. Call
 * reset between runs so old values are not read.
 */
package com.ixrerex.core.extraction

import android.graphics.Bitmap

import com.ixrerex.core.model.StaticModel
import com.ixrerex.core.model.SubscriberWithUpdate

/**
 * Class to capture and control the sub extraction of a model
 */
internal class SubExtractionSubscriber(
    private val mergeResults: (resultToMerge: StaticModel, currentResult: StaticModel?) -> StaticModel
) :
    SubscriberWithUpdate<ExtractionUpdateInterface<*>, StaticModel> {
    var result: StaticModel? = null
    var lastUpdate: ExtractionUpdateInterface<*>? = null
    var error: Throwable? = null

    fun reset() {
        result = null
        lastUpdate = null
        error = null
    }

    override fun onResult(result: StaticModel) {
        this.result = result
    }

    fun mergeWithResult(resultToMerge: StaticModel): StaticModel {
        return mergeResults(resultToMerge, result)
    }

    override fun onUpdate(update: ExtractionUpdateInterface<*>) {
        lastUpdate = update
        // The bitmap of a saveImage update is recycled at once; the cast throws if data is not a
        // Bitmap.
        if (update.state == ExtractionUpdateState.saveImage) {
            (update.data as Bitmap).recycle()
        }
    }

    override fun onError(error: Throwable) {
        this.error = error
    }
}
