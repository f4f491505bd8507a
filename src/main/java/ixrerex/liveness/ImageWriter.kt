package ixrerex.liveness

import android.graphics.Rect
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.ImageData
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.jvision.jvcorejava.swig.ImageSource

/** Turns camera frames into image files and removes them again. */
internal interface ImageWriter<T : ImageData> {
    fun capture(imageSource: ImageSource, previewProperties: PreviewProperties, metaData: Frame.MetaData, areaCrop: Rect): T

    fun delete(imageData: T)

    fun stop(graceful: Boolean)
}
