/*
 * Bundles a camera frame's native image with the metadata and crop area needed to process it;
 * release frees that image, which data-class copies share.
 */
package ixrerex.liveness

import android.graphics.Rect
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.jvision.jvcorejava.swig.ImageSource

data class LivenessFrame(
    val timestamp: Long,
    val imageSource: ImageSource,
    val metadata: Frame.MetaData,
    val previewProperties: PreviewProperties,
    val extractionArea: Rect,
) {
    fun release() = imageSource.delete()
}
