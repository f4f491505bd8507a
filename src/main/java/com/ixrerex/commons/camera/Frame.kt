package com.ixrerex.commons.camera

/** A camera frame. */
class Frame {
    /** What is known of a frame besides its pixels. */
    class MetaData(var timeStamp: Long = 0L, var isPortrait: Boolean = true)
}
