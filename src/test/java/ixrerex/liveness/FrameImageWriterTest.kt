/*
 * Robolectric tests for the liveness frame writer and the extraction-state tracker. The writer
 * test captures a crop of a synthetic red/blue frame and checks the returned descriptor straight
 * away. It then stops the writer, reads the file back through AES-GCM using the 12-byte IV stored
 * at its head, and checks that the pixels of the crop survived. It also checks that another
 * session's key cannot read the file and that delete removes it. The tracker test spends measured
 * sleeps in each face-guidance state and reads the per-state seconds back from the report, which
 * also clears the tracker.
 */
package ixrerex.liveness

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import com.ixrerex.ale.swig.AESGCMInputStream
import com.ixrerex.analytics.MetaInfo
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.ImageData
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.commons.camera.Size
import com.ixrerex.core.extraction.ExtractionUpdateInterface
import com.ixrerex.core.extraction.ExtractionUpdateState
import com.ixrerex.core.models.AuthorizationModel
import com.ixrerex.jvision.jvcorejava.swig.ImageSource
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The liveness frame pieces: the encrypted frame writer and the per-state tracker. */
@RunWith(RobolectricTestRunner::class)
class FrameImageWriterTest {
    /**
     * The same key is handed to the writer and used to decrypt, so a successful read proves the
     * file was written under this session's key.
     */
    private val sessionKey = AuthorizationModel("token").sessionKey

    /** A 64x48 frame, red on the left half and blue on the right. */
    private fun frame() = ImageSource(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply {
        for (x in 0 until 64) for (y in 0 until 48) setPixel(x, y, if (x < 32) Color.RED else Color.BLUE)
    })

    /** The file as the writer stored it: IV, then the AES-GCM encryption under the key. */
    private fun decrypt(file: File, key: ByteArray): ByteArray = file.inputStream().use { input ->
        val iv = ByteArray(12).also { assertEquals(12, input.read(it)) }
        AESGCMInputStream(input, key, iv).readBytes()
    }

    @Test
    fun capturedFrameIsDescribedAtOnceAndWrittenEncryptedWithTheSessionKey() {
        val writer = FrameImageWriter(RuntimeEnvironment.getApplication(), ImageData::class.java, sessionKey)
        val preview = PreviewProperties(Size(64, 48), Size(64, 48))
        // The crop is 32 × 32, running from (16, 8) to (48, 40). The timestamp 1234 names the
        // file.
        val image = writer.capture(frame(), preview, Frame.MetaData(1234L), Rect(16, 8, 48, 40))
        assertTrue(image.path!!.endsWith("ixrerex/image_1234"))
        // The descriptor gives the full frame's size, not the crop's.
        assertEquals(Size(64, 48), image.size)
        assertEquals("image/webp", image.mimeType)
        assertEquals("WEBP", image.fileType)
        assertEquals(1234L, image.timestamp)

        writer.stop(true)
        val file = File(image.path!!)
        val stored = file.readBytes()
        val plain = decrypt(file, sessionKey.key)
        // ISO_8859_1 maps each byte to one character, so this is a byte-wise search for the first
        // 8 plaintext bytes in the stored file.
        assertFalse("stored in plain", String(stored, Charsets.ISO_8859_1).contains(String(plain, 0, 8, Charsets.ISO_8859_1)))
        val bitmap = BitmapFactory.decodeByteArray(plain, 0, plain.size)
        assertEquals(32, bitmap.width)
        assertEquals(32, bitmap.height)
        // Crop x 4 is frame x 20, which is red; crop x 28 is frame x 44, which is blue.
        assertEquals(Color.RED, bitmap.getPixel(4, 16))
        assertEquals(Color.BLUE, bitmap.getPixel(28, 16))

        try {
            // GCM checks its tag against the key, so a different key must throw. The empty catch
            // is the passing path.
            decrypt(file, AuthorizationModel("other").sessionKey.key)
            fail("another session's key read the file")
        } catch (expected: Exception) {
        }
        writer.delete(image)
        assertFalse(file.exists())
    }

    @Test
    fun trackerReportsSecondsPerStateSinceTheLastReport() {
        val tracker = ExtractionStateTracker()
        tracker.markNoFace()
        // About 0.3 s is spent in NO_FACE, then about 0.2 s in MOVE_CLOSER, which ends at
        // holdStill, then about 0.1 s in HOLD_STILL until the report.
        Thread.sleep(300)
        tracker.onExtractionUpdate(ExtractionUpdateInterface.build(ExtractionUpdateState.moveCloser, null))
        Thread.sleep(200)
        // updates that are no face guidance change nothing
        tracker.onExtractionUpdate(ExtractionUpdateInterface.build(ExtractionUpdateState.points, null))
        tracker.onExtractionUpdate(ExtractionUpdateInterface.build(ExtractionUpdateState.holdStill, null))
        Thread.sleep(100)
        val report: MetaInfo = tracker.toMetaInfo(SubjectDistance.TOO_FAR)
        assertEquals("too_far", report["distance"])
        val seconds = report["extractionStates"] as Map<*, *>
        assertEquals(setOf("NO_FACE", "MOVE_CLOSER", "HOLD_STILL"), seconds.keys)
        // The 0.08 s tolerance absorbs jitter in the sleeps.
        assertArrayEquals(doubleArrayOf(0.3, 0.2, 0.1),
            doubleArrayOf(seconds["NO_FACE"] as Double, seconds["MOVE_CLOSER"] as Double, seconds["HOLD_STILL"] as Double), 0.08)

        // the report cleared the tracker: the next one starts afresh
        val next = tracker.toMetaInfo(SubjectDistance.NEAR)
        assertNull(next["extractionStates"])
        assertNotNull(next["distance"])
    }
}
