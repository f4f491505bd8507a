/*
 * Writes cropped camera frames to image files in the app's data directory on a background thread
 * pool. capture returns a T at once that describes the file still to be written (path, size, MIME
 * and file type, timestamp) and queues the crop-and-encode job. The pool is created on the first
 * capture. stop either cancels work immediately or waits up to 20 seconds before forcing it, and
 * delete removes a written file.
 */
package ixrerex.liveness

import android.content.Context
import android.graphics.Bitmap.CompressFormat
import android.graphics.Rect
import com.ixrerex.commons.camera.CameraUtils
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.ImageData
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.commons.log.Log
import com.ixrerex.core.environment.CpuInfo
import com.ixrerex.core.environment.Environment
import com.ixrerex.core.models.AuthorizationModel
import com.ixrerex.jvision.jvcorejava.swig.ImageSource
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.max

internal class FrameImageWriter<T : ImageData> internal constructor(
    context: Context,
    private val type: Class<T>,
    private val sessionKey: AuthorizationModel.SessionKey,
    private val compressFormat: CompressFormat = CompressFormat.WEBP,
    private val quality: Int = 95,
    private val mimeType: String = "image/webp",
    private val fileType: String = "WEBP",
) : ImageWriter<T> {

    companion object {
        private const val THREAD_TIMEOUT = 20L

        private fun saveInBackground(
            frameImageWriter: FrameImageWriter<*>,
            imageSource: ImageSource,
            previewProperties: PreviewProperties,
            metaData: Frame.MetaData,
            areaCrop: Rect,
            imageFile: File,
        ) {
            frameImageWriter.saveBitmap(imageSource, previewProperties, metaData, areaCrop, imageFile)
        }
    }

    private val directory: File = Environment.getDataDirectory(context)
    private var executor: ExecutorService? = null

    override fun capture(
        imageSource: ImageSource,
        previewProperties: PreviewProperties,
        metaData: Frame.MetaData,
        areaCrop: Rect,
    ): T {
        ensureExecutor()
        // The file name comes only from the frame timestamp, so two frames with the same timestamp
        // map to the same path.
        val imageFile = File(directory, "image_${metaData.timeStamp}")
        // T needs an accessible no-argument constructor; otherwise newInstance throws and capture
        // fails before anything is queued.
        val imageData = type.getDeclaredConstructor().newInstance().apply {
            path = imageFile.absolutePath
            // The recorded size is the full source dimensions, not the crop area.
            size.width = imageSource.Width()
            size.height = imageSource.Height()
            mimeType = this@FrameImageWriter.mimeType
            fileType = this@FrameImageWriter.fileType
            timestamp = metaData.timeStamp
        }
        // The image file is written asynchronously; the returned data only describes it
        executor?.submit { saveInBackground(this, imageSource, previewProperties, metaData, areaCrop, imageFile) }
        return imageData
    }

    override fun delete(imageData: T) {
        // Only regular files are removed; a path with no file yet, for example while a save is
        // pending or after one failed, is ignored.
        File(imageData.path).takeIf { it.isFile }?.delete()
    }

    override fun stop(graceful: Boolean) {
        if (!graceful) {
            executor?.shutdownNow()
        } else {
            executor?.apply {
                shutdown()
                try {
                    // Wait a while for existing tasks to terminate
                    if (!awaitTermination(THREAD_TIMEOUT, TimeUnit.SECONDS)) {
                        shutdownNow() // Cancel currently executing tasks
                    }
                } catch (ie: InterruptedException) {
                    // (Re-)Cancel if current thread also interrupted
                    shutdownNow()
                    // Preserve interrupt status
                    Thread.currentThread().interrupt()
                }
            }
        }
    }

    private fun ensureExecutor() {
        if (executor == null) {
            restartExecutor()
        }
    }

    /**
     * Runs on a pool thread. It crops the frame to areaCrop, encodes it with the configured format
     * and quality using the session key, then recycles the bitmap; a null bitmap means nothing is
     * written. Failures, including out-of-memory, are only logged, so the caller is never told
     * that the file is missing.
     */
    private fun saveBitmap(
        imageSource: ImageSource,
        previewProperties: PreviewProperties,
        metaData: Frame.MetaData,
        areaCrop: Rect,
        imageFile: File,
    ) {
        try {
            val croppedImage = CameraUtils.getBitmap(imageSource, previewProperties, metaData, areaCrop)
            croppedImage?.let {
                CameraUtils.saveBitmap(croppedImage, imageFile, compressFormat, quality, sessionKey)
                croppedImage.recycle()
            }
        } catch (e: Exception) {
            Log.printStackTrace(e)
        } catch (e: OutOfMemoryError) {
            Log.printStackTrace(e)
            System.gc()
        }
    }

    private fun restartExecutor() {
        // Any existing pool is cancelled first so that it does not keep running alongside the new
        // one.
        stop(false)
        // The pool size is half the CPU count but at least 2: for example, 8 cores give 4 threads
        // and 3 cores give 2.
        executor = Executors.newFixedThreadPool(max(CpuInfo.getCpuCount() / 2, 2))
    }
}
