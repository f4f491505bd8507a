/*
 * Runs a corner-detection model on a bitmap and returns eight Recognitions, whose ids are "0" to
 * "7" and whose confidence values are the raw output floats. Following the log format, these are
 * the x,y pairs for the top-left, top-right, bottom-right and bottom-left corners. When the
 * classifier is cancelled or closed, recognize returns an empty list.
 */
package ixrerex.docfinder

import android.graphics.Bitmap
import com.ixrerex.commons.log.Log
import com.ixrerex.core.cdn.CDNEncryptedEntry
import java.util.ArrayList
import java.util.Locale

internal class CornerDetectionClassifier(cdnEncryptedEntry: CDNEncryptedEntry, numThreads: Int, inputWidth: Int = 224, inputHeight: Int = 224, timeout: Long) : Classifier(cdnEncryptedEntry, numThreads, inputWidth, inputHeight, timeout) {
    val task: Task = Task.CORNER_DETECTION

    /**
     * Output shape is [1][CORNER_FLOAT_COUNT], reused across calls. Reads go up to index 7, so the
     * count must be at least 8.
     */
    private val outputs = arrayOf(FloatArray(DocFinderClient.CORNER_FLOAT_COUNT))

    @Synchronized
    fun recognize(bitmap: Bitmap): List<Recognition> {
        val recognitions = ArrayList<Recognition>()

        // Running inference
        if (isReady()) {
            loadBitmap(bitmap)
            val startTime = System.currentTimeMillis()
            runInference()
            Log.v(TAG, "Running inference took " + (System.currentTimeMillis() - startTime) + "ms")
            // Index order follows the log format: 0/1 are TL x/y, and 6/7 are BL x/y.
            for (i in outputRange) {
                recognitions.add(Recognition(i.toString(), confidence = getScore(i)))
            }
        }
        return recognitions
    }

    fun getScore(index: Int): Float {
        return outputs[0][index]
    }

    fun runInference() {
        try {
            interpreter?.run(inputBuffer(), outputs)
            val results = String.format(
                Locale.US,
                "TL(%f, %f), TR(%f, %f), BR(%f, %f), BL(%f, %f)",
                outputs[0][0], outputs[0][1], outputs[0][2], outputs[0][3], outputs[0][4], outputs[0][5], outputs[0][6], outputs[0][7]
            )
            Log.d(TAG, results)

        } catch (e: IllegalArgumentException) {
            // The outputs keep their previous values, so recognize still returns eight entries
            // taken from the last successful run, or zeros on the first run.
            Log.w(TAG, "Error on running inference", e)
        }
    }

    companion object{
        private const val TAG = "CornerDetectionClassifier"
        private val outputRange = 0..7 // 4 coordinate-pairs (8 corner coordinates)
        const val MODEL_TYPE = "docfinderModel"
    }
}
