/*
 * Loads a TensorFlow Lite model from a CDN entry and turns bitmaps into the float input buffer
 * that subclasses pass to the interpreter. The constructor loads the model bytes, builds a
 * cancellable interpreter and allocates a direct input buffer sized to the input dimensions.
 * Subclasses call loadBitmap before each run and then read inputBuffer(). Both cancel and close
 * make isReady false, and create picks the concrete subclass from the entry's type.
 */
package ixrerex.docfinder

import android.graphics.Bitmap
import android.os.SystemClock
import com.ixrerex.commons.log.Log
import com.ixrerex.core.cdn.CDNEncryptedEntry
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import org.tensorflow.lite.Interpreter

/**
 * A classifier specialized to label images using TensorFlow.
 */
internal abstract class Classifier(cdnEncryptedEntry: CDNEncryptedEntry, numThreads: Int, internal val inputWidth: Int, internal val inputHeight: Int, timeout: Long) {
    /**
     * The runtime device type used for executing classification.
     */
    enum class Device {
        CPU
    }

    /**
     * The type of task used to create this classifier.
     */
    enum class Task {
        CORNER_DETECTION, CLASSIFICATION
    }

    private var pixels = IntArray(inputWidth * inputHeight)

    /**
     * A ByteBuffer to hold image data, to be feed into Tensorflow Lite as inputs.
     */
    private var inputBuffer: ByteBuffer? = null

    /**
     * An instance of the driver class to run model inference with Tensorflow Lite.
     */
    protected var interpreter: Interpreter? = null
    protected val modelBuffer: ByteBuffer
    protected val options = Interpreter.Options()
    /**
     * Once set, isReady stays false. No method here clears the flag.
     */
    protected var cancelled: AtomicBoolean = AtomicBoolean(false)
    /**
     * When true, each channel is scaled to 0..1 by dividing by 255. For example, a red byte of 128
     * becomes about 0.502. When false, the raw 0..255 values are written.
     */
    protected var normalized: Boolean = true
    private val channelCount: Int = 4

    init {
        options.setNumThreads(numThreads)
        // The interpreter's setCancelled call in cancel requires this option.
        options.setCancellable(true)
        cancelled = AtomicBoolean(false)
        modelBuffer = cdnEncryptedEntry.load(timeout)

        // Create the interpreter and load the model.
        val startTime = System.currentTimeMillis()
        interpreter = Interpreter(modelBuffer, options)
        Log.d(TAG, "Initializing interpreter took " + (System.currentTimeMillis() - startTime) + "ms")

        // 3 float channels per pixel, 4 bytes each.
        val byteCount = inputWidth * inputHeight * 12
        // For example, 224 x 224 pixels x 3 floats x 4 bytes = 602,112 bytes. The buffer is direct
        // and in native byte order, the layout the interpreter reads.
        val bb = ByteBuffer.allocateDirect(byteCount)
        bb.order(ByteOrder.nativeOrder())
        inputBuffer = bb

        // Pre-allocate buffers.
        pixels = IntArray(inputWidth * inputHeight)
    }

    /**
     * Writes Image data into a `ByteBuffer`.
     */
    protected fun loadBitmap(bitmap: Bitmap) {
        // Moves the position back to 0 so each call overwrites the previous image. Without this,
        // repeated putFloat calls would run past the buffer's capacity.
        inputBuffer?.rewind()
        // Copies the bitmap row by row with stride bitmap.width. The bitmap is expected to be
        // inputWidth x inputHeight so that the array is filled exactly.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)

        val convertBitmapToByteBufferStartTime = SystemClock.uptimeMillis()

        var i = 0
        // The loop variables are unused; i walks the pixel array in its own row-major order,
        // covering inputWidth * inputHeight pixels.
        for (x in 0 until inputWidth) {
            for (y in 0 until inputHeight) {
                val pixelValue = pixels[i++]
                putPixel(pixelValue)
            }
        }
        val convertBitmapToByteBufferEndTime = SystemClock.uptimeMillis()
        Log.v(TAG, "Timecost to put values into ByteBuffer: "
                + (convertBitmapToByteBufferEndTime - convertBitmapToByteBufferStartTime))
    }

    private fun putPixel(pixelValue: Int) {
        val denominator = if (normalized) 255f else 1f
        // Takes red from bits 16..23, green from 8..15 and blue from 0..7 of the ARGB int, and
        // drops alpha.
        inputBuffer?.putFloat(((pixelValue shr 16 and 0xFF) / denominator))
        inputBuffer?.putFloat(((pixelValue shr 8 and 0xFF) / denominator))
        inputBuffer?.putFloat(((pixelValue and 0xFF) / denominator))
    }

    @Synchronized
    fun cancel() {
        Log.d(TAG, "Classifier cancel executed")
        cancelled.set(true)
        // Asks an inference that is already running to stop early. The flag set above also stops
        // later runs.
        interpreter?.setCancelled(true)
    }

    @Synchronized
    fun close() {
        Log.d(TAG, "Classifier destroy executed")
        interpreter?.close()
        // Setting the field to null makes isReady false, and the interpreter?. calls in subclasses
        // then do nothing.
        interpreter = null
    }

    fun inputBuffer(): ByteBuffer? {
        return inputBuffer
    }

    fun modelBuffer(): ByteBuffer {
        return modelBuffer
    }

    fun isReady(): Boolean {
        return interpreter != null && !cancelled.get()
    }

    /** An immutable result returned by a Classifier describing what was recognized.  */
    class Recognition(
        val id: String,
        val title: String = "unknown",
        private val confidence: Float
    ) {
        fun getConfidence(): Float {
            return confidence
        }

        override fun toString(): String {
            return "Recognition(id='$id', title='$title', confidence=$confidence)"
        }
    }

    companion object {
        private var TAG = Classifier::class.java.simpleName

        fun create(cdnEncryptedEntry: CDNEncryptedEntry, numThreads: Int, timeout: Long): Classifier {
            Log.i(TAG, "creating classifier with model "+cdnEncryptedEntry.name+" for type "+cdnEncryptedEntry.type)
            // The entry's type string alone selects the subclass. Any other type fails with
            // IOException before a model is loaded.
            return when (cdnEncryptedEntry.type) {
                DocFinderClient.CLASSIFIER_MODEL_FEATURE -> {
                    DocumentClassifier(cdnEncryptedEntry, numThreads, timeout = timeout)
                }
                CornerDetectionClassifier.MODEL_TYPE -> {
                    CornerDetectionClassifier(cdnEncryptedEntry, numThreads, timeout = timeout)
                }
                else -> {
                    throw IOException("Unknown model ${cdnEncryptedEntry.name}")
                }
            }
        }
    }
}
