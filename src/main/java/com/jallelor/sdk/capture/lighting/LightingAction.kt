package com.jallelor.sdk.capture.lighting

import com.jallelor.sdk.frame.ExifData

/** Camera facts the lighting check needs. */
sealed class LightingAction

class FocalLengthChanged(val focalLength: Float) : LightingAction()

class ExposureLockChanged(val locked: Boolean) : LightingAction()

class ExifDataReceived(val exifData: ExifData) : LightingAction()
