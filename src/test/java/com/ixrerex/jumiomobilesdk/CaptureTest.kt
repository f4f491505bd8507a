/*
 * Drives the Flutter plugin's capture methods through DartSide against a local identity backend,
 * on a Robolectric device with NFC present and enabled. One test issues a passport chip signed by
 * a newly generated CSCA certificate and reads it through a mock NFC tag. Another draws a QR code
 * into a camera frame for the barcode plugin, and a third serves a corner model from a local CDN
 * to DocFinder and checks the corners it reports. setUp runs init for every test, and tearDown
 * removes the presented chip and closes the backend.
 */
package com.ixrerex.jumiomobilesdk

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.ixrerex.core.extraction.docfinder.DocFinderPlugin
import com.ixrerex.core.extraction.docfinder.DocFinderTest
import com.selnenix.bitopronew.MainActivity
import device.camera.Camera
import device.passport.PassportChip
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.time.Duration
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import servers.CdnServer
import servers.IdentityServer

/** The capture methods of the SDK's Flutter plugin, as Dart calls them: a passport chip, a barcode and DocFinder's corners. */
@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: IdentityServer
    private lateinit var dart: DartSide

    @Before
    fun setUp() {
        // The backend accepts only capture-token, and its URL is set before the activity starts so
        // init reaches it.
        server = IdentityServer(setOf("capture-token"))
        System.setProperty("ixrerex.backend.eu", server.baseUrl())
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // Both the NFC feature flag and an enabled default adapter are needed for startNfc to find
        // a reader.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = DartSide(activity.flutterEngine.dartExecutor)
        dart.call("init", mapOf("token" to "capture-token", "dataCenter" to "EU"))
    }

    @After
    fun tearDown() {
        PassportChip.present(null)
        server.close()
    }

    @Test
    fun passportChipReadThroughTheSdkPlugin() {
        // no CSCA list: passive authentication cannot reach a root, and the plugin is not usable for the country
        val refused = runCatching { dart.call("startNfc", NFC_ARGS) }.exceptionOrNull()
        // Before a CSCA file exists, startNfc is refused with an error whose message contains
        // "cannot be used".
        assertEquals(true, refused?.message?.contains("cannot be used"))

        val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("C=NL,CN=CSCA")
        // A self-signed certificate with the same name as issuer and subject, serial 1 and a
        // validity start of Date(0). The same private key later signs the chip, so the chain ends
        // at this certificate.
        val csca = JcaX509CertificateConverter().getCertificate(JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(0),
            Date(4102444800000L), name, key.public).build(JcaContentSignerBuilder("SHA256withRSA").build(key.private)))
        // Writes the DER-encoded certificate under the CSCA_FILE name in the SDK's data directory.
        java.io.File(com.ixrerex.core.environment.Environment.getDataDirectory(app),
            ixrerex.nfc.StateMachine.CSCA_FILE).writeBytes(csca.encoded)
        dart.call("startNfc", NFC_ARGS)
        // Lets the main looper run for 300 ms after startNfc before any chip is presented.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // issue builds a chip from the given MRZ line, dates, places and the three payload bytes,
        // signed with the CSCA key.
        PassportChip.present(PassportChip.issue("P<NLDDE<BRUIJN<<WILLEKE<LOUISE<<<<<<<<<<<<<<SPECI20142NLD6503101F2401151999999990<<<<<82",
            "19650310", "Amsterdam", "Burgemeester", "20140115", byteArrayOf(1, 2, 3), csca, key.private))
        // Dispatching a discovered tag makes the plugin read whichever chip is currently
        // presented.
        shadowOf(NfcAdapter.getDefaultAdapter(app))
            .dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(7), intArrayOf(3), arrayOf(Bundle()), 0L))
        dart.idleUntil { "CAN_FINISH" in dart.steps() }

        val result = (dart.call("finish") as Map<*, *>)["result"] as Map<*, *>
        // VERIFIED depends on the certificate written above; without it the call was refused.
        assertEquals("VERIFIED", result["eMRTDStatus"])
        assertEquals("WILLEKE LOUISE DE BRUIJN", result["name"])
        assertEquals("2014-01-15T00:00Z", result["issuingDate"])
        // The NFC upload is 28 bytes longer than the three payload bytes given to issue.
        assertEquals(3, server.uploads["NFC"]!!.size - 28)
    }

    @Test
    fun barcodeReadFromTheCameraThroughTheSdkPlugin() {
        // startExtraction returns true once the barcode plugin runs for 600 by 400 frames.
        assertEquals(true, dart.call("startExtraction", mapOf("plugin" to "BARCODE_NATIVE", "width" to 600, "height" to 400)))
        val frame = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val code = MultiFormatWriter().encode("ID-4471", BarcodeFormat.QR_CODE, 200, 200)
        // A set module in the 200 by 200 matrix becomes a black pixel at offset (200, 100). The
        // code therefore spans x 200..399 and y 100..299, inside the white frame.
        for (y in 0 until 200) for (x in 0 until 200) if (code[x, y]) frame.setPixel(200 + x, 100 + y, Color.BLACK)
        Camera.show(frame)
        dart.idleUntil { dart.events.any { it["event"] == "extractionResult" } }
        // The extraction event's data carries the format number and the encoded text.
        assertEquals(mapOf("format" to 256, "rawValue" to "ID-4471"), dart.events.last { it["event"] == "extractionResult" }["data"])
        dart.call("stopExtraction")
        // After stopExtraction, show returns false.
        assertEquals(false, Camera.show(frame))
    }

    @Test
    fun docFinderCornersOfANonSquareFrameThroughTheSdkPlugin() {
        val folder = java.nio.file.Files.createTempDirectory("cdn").toFile()
        // The model file is written under the name DocFinderPlugin loads and is served by a local
        // CDN.
        java.io.File(folder, DocFinderPlugin.CORNER_DETECTION_MODEL).writeBytes(DocFinderTest.model(mapOf("corners" to 8)))
        val cdn = CdnServer(folder)
        System.setProperty("ixrerex.cdn", cdn.baseUrl())
        try {
            // init runs again so the SDK picks up the CDN address set just above.
            dart.call("init", mapOf("token" to "capture-token", "dataCenter" to "EU"))
            assertEquals(true, dart.call("startExtraction", mapOf("plugin" to "DOCFINDER", "width" to 1000, "height" to 800)))
            // a light card at x 230..770 on a dark table
            val pixels = IntArray(1000 * 800) { i -> if (i % 1000 in 230 until 770 && i / 1000 in 227 until 573) Color.WHITE else Color.BLACK }
            Camera.show(Bitmap.createBitmap(pixels, 1000, 800, Bitmap.Config.ARGB_8888))
            dart.idleUntil { dart.events.any { (it["data"] as? List<*>)?.size == 4 } }
            // Only the first event whose data is a four-element list counts; each corner's text
            // begins with its x before the comma.
            val corners = dart.events.first { (it["data"] as? List<*>)?.size == 4 }["data"] as List<*>
            assertEquals(230f, corners[0].toString().substringBefore(",").toFloat(), 8f)
            // The first two corners' x values must fall within 8 pixels of the card's left and
            // right edges in full-frame pixels.
            assertEquals(770f, corners[1].toString().substringBefore(",").toFloat(), 8f)
            dart.call("stopExtraction")
        } finally {
            // Clearing the property and closing the CDN happen even on failure, so later tests do
            // not reach this server.
            System.clearProperty("ixrerex.cdn")
            cdn.close()
        }
    }

    private companion object {
        /**
         * The document number and dates describe the same document as the MRZ the chip is issued
         * with.
         */
        val NFC_ARGS = mapOf("country" to "NLD", "idNumber" to "SPECI2014", "dateOfBirth" to "1965-03-10", "dateOfExpiry" to "2024-01-15")
    }
}
