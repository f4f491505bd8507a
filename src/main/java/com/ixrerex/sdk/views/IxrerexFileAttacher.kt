package com.ixrerex.sdk.views

/** Attaches a file in place of a scan. */
class IxrerexFileAttacher {
    /** Which files a part takes: their MIME types and largest size in bytes. */
    class IxrerexFileRequirements(val mimeTypes: List<String>, val maxFileSize: Int)
}
