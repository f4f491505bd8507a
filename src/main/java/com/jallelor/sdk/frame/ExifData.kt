package com.jallelor.sdk.frame

/** Exposure metadata of a frame: f-number, exposure time (s) and ISO. */
data class ExifData(val aperture: Double?, val exposureTime: Double?, val iso: Double?)
