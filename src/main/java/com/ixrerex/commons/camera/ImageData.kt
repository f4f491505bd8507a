package com.ixrerex.commons.camera

import com.ixrerex.core.util.FileData

/** An image file a scan part produced: besides the file, the image's size and the frame's timestamp. */
open class ImageData : FileData() {
    val size = Size(0, 0)
    var timestamp = 0L
}
