/*
 * Crops each camera frame to the extraction area and hands the crop to BarcodeVisionProcessor,
 * then reports through setResult whether a barcode came out. When one did, it also publishes a
 * BarcodeVisionResult. init creates the processor, and shouldFeed accepts frames only while that
 * processor is open, so both cancel (which closes it) and destroy (which also drops it) stop
 * further frames. cleanImages runs on every path: at once on the early failure, and otherwise
 * inside the scanner's callback.
 */
package ixrerex.barcode_vision

import android.content.Context
import android.graphics.Rect
import com.ixrerex.commons.camera.CameraUtils
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.commons.camera.Size
import com.ixrerex.commons.log.Log
import com.ixrerex.core.extraction.ExtractionClient
import com.ixrerex.jvision.jvcorejava.swig.ImageSource

/**
 * Reads a barcode (PDF417 or QR code, see [BarcodeVisionConfig]) from the extraction area of the
 * camera frames and publishes it as a [BarcodeVisionResult].
 */
class BarcodeVisionClient(context: Context) : ExtractionClient(context) {
    private var processor: BarcodeVisionProcessor? = null

    init {
        centerCropExtractionArea = true
    }

    override fun init() {
        super.init()
        processor = BarcodeVisionProcessor()
    }

    override fun shouldFeed(): Boolean = processor?.isOpen == true

    override fun process(imageSource: ImageSource, previewProperties: PreviewProperties, metaData: Frame.MetaData, extractionArea: Rect) {
        // The crop keeps the extraction area's width-to-height ratio. For example, a 400×100 area
        // gives 4.0, and an empty area falls back to a square ratio of 1.
        val area = if (extractionArea.isEmpty) 1f else extractionArea.width().toFloat() / extractionArea.height()
        val cropped = CameraUtils.centerCropImageSource(imageSource, previewProperties, metaData, extractionArea, area, Size(-1, -1))
        val bitmap = cropped?.bitmap
        // Reads the field once so that the null check and the callback below both use the same
        // processor, even if destroy clears the field in the meantime.
        val processor = processor
        if (bitmap == null || processor == null) {
            cleanImages(imageSource, cropped)
            setResult(false)
            return
        }
        // Rotation 0 passes the cropped bitmap as it is. The callback may run later, so
        // cleanImages is called only there, after the scanner has finished with the bitmap.
        processor.process(bitmap, 0) { barcode ->
            cleanImages(imageSource, cropped)
            if (barcode == null) {
                setResult(false)
            } else {
                Log.d(BarcodeVisionConfig.TAG, "Barcode found, format ${barcode.format}")
                setResult(true)
                publishResult(BarcodeVisionResult(barcode.format, barcode.rawValue))
            }
        }
    }

    override fun cancel() {
        super.cancel()
        processor?.close()
    }

    override fun destroy() {
        super.destroy()
        processor?.close()
        processor = null
    }
}
