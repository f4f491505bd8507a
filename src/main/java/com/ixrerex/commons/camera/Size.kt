package com.ixrerex.commons.camera

/** A width and height in pixels. */
data class Size(var width: Int, var height: Int)
