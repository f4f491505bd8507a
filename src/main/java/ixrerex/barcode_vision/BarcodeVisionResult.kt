package ixrerex.barcode_vision

import com.ixrerex.core.model.StaticModel

/** A barcode read from the camera: its ML Kit format (PDF417 2048, QR code 256) and its content. */
class BarcodeVisionResult(val format: Int, val rawValue: String) : StaticModel {
    override fun toString() = "BarcodeVisionResult(format=$format, rawValue=$rawValue)"
}
