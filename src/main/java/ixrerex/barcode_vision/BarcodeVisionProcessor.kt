package ixrerex.barcode_vision

import android.graphics.Bitmap
import barcodescanning.Barcode
import barcodescanning.BarcodeScanner
import barcodescanning.BarcodeScannerOptions
import barcodescanning.BarcodeScanning
import barcodescanning.InputImage
import com.ixrerex.commons.log.Log

/**
 * Runs the barcode scanner, for the formats of [BarcodeVisionConfig], on frame images.
 */
internal class BarcodeVisionProcessor {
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
