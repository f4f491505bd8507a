package com.ixrerex.commons.camera

import com.ixrerex.core.util.FileData

/** An image file a scan part produced. */
open class ImageData : FileData()
