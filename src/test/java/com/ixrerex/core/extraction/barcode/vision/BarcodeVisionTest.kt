/*
 * Checks the barcode plugin's extraction client against frames drawn with ZXing. The client is
 * subscribed, configured, given a preview size and an extraction area, and then initialised. Each
 * feed hands it one frame. The first decoded code is delivered through onResult as a
 * BarcodeVisionResult and ends the run until init is called again. A second test checks
 * GoogleVision's Play Services check on a Robolectric activity.
 */
package com.ixrerex.core.extraction.barcode.vision

import android.app.Activity
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.commons.camera.Size
import com.ixrerex.core.MobileContext
import com.ixrerex.core.extraction.ExtractionUpdateInterface
import com.ixrerex.core.model.StaticModel
import com.ixrerex.core.model.SubscriberWithUpdate
import com.ixrerex.core.persistence.DataManager
import com.ixrerex.jvision.jvcorejava.swig.ImageSource
import ixrerex.barcode_vision.BarcodeVisionResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Barcodes read from camera frames through the barcode plugin's extraction client. */
@RunWith(RobolectricTestRunner::class)
class BarcodeVisionTest {
    private val context = MobileContext(RuntimeEnvironment.getApplication())

    /** A frame of 640 x 480 showing the code in its middle, on white. */
    private fun frame(format: BarcodeFormat?, text: String): ImageSource {
        val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        if (format != null) {
            // The code is encoded at 400 x 240 and drawn from (120, 120), so it covers x 120..519
            // and y 120..359, centred in the frame.
            val matrix = MultiFormatWriter().encode(text, format, 400, 240)
            for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
                if (matrix[x, y]) bitmap.setPixel(120 + x, 120 + y, Color.BLACK)
            }
        }
        return ImageSource(bitmap)
    }

    @Test
    fun readsPdf417AndQrCodesFromFramesOfTheExtractionArea() {
        val results = mutableListOf<StaticModel>()
        val client = BarcodeVisionPlugin().getExtractionClient(context)
        // The subscriber collects results only; updates and errors are ignored.
        client.subscribe(object : SubscriberWithUpdate<ExtractionUpdateInterface<*>, StaticModel> {
            override fun onUpdate(update: ExtractionUpdateInterface<*>) {}
            override fun onResult(result: StaticModel) {
                results.add(result)
            }
            override fun onError(error: Throwable) {}
        })
        client.configure(DataManager(), object : StaticModel {})
        client.previewProperties = PreviewProperties(Size(640, 480), Size(640, 480))
        // The area 40..600 by 60..420 contains the whole code.
        client.extractionArea = Rect(40, 60, 600, 420)
        client.init()

        // A blank frame is accepted for more feeding and yields no result.
        assertTrue(client.feed(frame(null, ""), Frame.MetaData()))
        assertTrue(results.isEmpty())
        assertTrue(client.feed(frame(BarcodeFormat.PDF_417, "DAQD1234567@DCSDOE@DACJANE"), Frame.MetaData()))
        val pdf = results.single() as BarcodeVisionResult
        // PDF417 is reported with format 2048, and its text comes back unchanged.
        assertEquals(2048, pdf.format)
        assertEquals("DAQD1234567@DCSDOE@DACJANE", pdf.rawValue)
        // the result ends the extraction until the next init
        assertFalse(client.feed(frame(BarcodeFormat.QR_CODE, "later"), Frame.MetaData()))

        // init makes the client accept frames again after the earlier result.
        client.init()
        client.feed(frame(BarcodeFormat.QR_CODE, "https://example.org/id/42"), Frame.MetaData())
        // A QR code is reported with format 256.
        assertEquals(256, (results.last() as BarcodeVisionResult).format)
        assertEquals("https://example.org/id/42", (results.last() as BarcodeVisionResult).rawValue)

        // a code outside the extraction area is not read
        client.init()
        // Set after init; 0..100 by 0..100 does not overlap the code at 120..519 by 120..359, so
        // no third result comes.
        client.extractionArea = Rect(0, 0, 100, 100)
        client.feed(frame(BarcodeFormat.QR_CODE, "outside"), Frame.MetaData())
        assertEquals(2, results.size)
        client.destroy()
        // After destroy the client asks for no more frames.
        assertFalse(client.shouldFeed())
    }

    @Test
    fun googleVisionIsOperationalOnlyWithPlayServices() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Without the Play Services package installed, the check reports DIALOG_PENDING and shows
        // a dialog.
        assertEquals(GoogleVision.Status.DIALOG_PENDING, GoogleVision.isOperational(activity, 7))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        // Installing a package of that name is enough to get OPERATIONAL.
        assertEquals(GoogleVision.Status.OPERATIONAL, GoogleVision.isOperational(activity, 7))
    }
}
