/*
 * Wraps one ML Kit barcode scanner limited to the formats of BarcodeVisionConfig and returns each
 * result through a callback. The scanner lives from construction until close, which nulls it.
 * After that, isOpen is false and process answers null at once.
 */
package ixrerex.barcode_vision

import android.graphics.Bitmap
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.ixrerex.commons.log.Log

/**
 * Runs the barcode scanner, for the formats of [BarcodeVisionConfig], on frame images.
 */
internal class BarcodeVisionProcessor {
    /**
     * setBarcodeFormats takes a first format plus varargs, so formats must hold at least one entry
     * or construction fails on formats[0].
     */
    private var scanner: BarcodeScanner? = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(BarcodeVisionConfig.formats[0], *BarcodeVisionConfig.formats.copyOfRange(1, BarcodeVisionConfig.formats.size))
            .build()
    )

    val isOpen: Boolean
        get() = scanner != null

    /** Calls [onDone] with the first barcode found in [bitmap], or null. */
    fun process(bitmap: Bitmap, rotation: Int, onDone: (Barcode?) -> Unit) {
        val scanner = scanner ?: return onDone(null)
        scanner.process(InputImage.fromBitmap(bitmap, rotation))
            .addOnSuccessListener { onDone(it.firstOrNull { barcode -> barcode.rawValue != null }) }
            .addOnFailureListener {
                Log.w(BarcodeVisionConfig.TAG, "Barcode detection failed", it)
                onDone(null)
            }
    }

    fun close() {
        scanner?.close()
        scanner = null
    }
}
