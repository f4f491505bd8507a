/*
 * Passes a new preview Size to the activity's renderer view.
 */
package com.jallelor.sdk.impl.ui

import android.util.Size

internal fun previewSizeBlock(
    activity: FullScreenActivity,
    size: Size
) {
    with(activity) {
        rendererView.setPreviewSize(size)
    }
}
