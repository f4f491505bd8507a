package com.ixrerex.core.util

/** A file a scan part produced: where it lies and what it holds. */
open class FileData {
    var path: String? = null
    var mimeType: String? = null
    var fileType: String? = null
}
