// Stand-in for the SDK's camera factory: picks the first requested lens and opens the device camera
// stand-in on it. The scene the camera films is a setting: the images a test or example puts in
// CameraProvider.scene.
package com.jallelor.sdk.cameray

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.util.Size
import com.jallelor.sdk.camera.CameraFrame
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.capability.DeviceCapabilities
import com.jallelor.sdk.config.QualitySettings
import com.jallelor.sdk.encoder.stats.MonotonicClock
import com.jallelor.sdk.public_.SessionInfo
import java.util.concurrent.CopyOnWriteArrayList

class CameraProvider(
    private val deviceProfile: SessionInfo,
    private val listener: Camera.Listener,
    private val capabilities: DeviceCapabilities,
    private vararg val options: CameraOptions
) {
    fun create(context: Context, isTablet: Boolean): Camera = SceneCamera(options.first(), capabilities.cameraConfig, listener)

    companion object {
        /** The images the camera films, the subject moving from each to the next. */
        @JvmField
        val scene = CopyOnWriteArrayList<Bitmap>()
    }
}

private class SceneCamera(lens: CameraOptions, override val sdkInfo: CameraConfig, private val listener: Camera.Listener) : Camera {
    override val info = CameraInfo(
        if (lens == CameraOptions.FRONT) 270 else 90,
        lens,
        4.2
    )
    @Volatile
    private var thread: Thread? = null
    @Volatile
    private var locked = false

    override fun setPreviewTexture(texture: SurfaceTexture) {
        val images = CameraProvider.scene.toList()
        if (images.isEmpty()) {
            listener.onError(IllegalStateException("No camera scene"))
            return
        }
        thread = Thread {
            listener.onCameraReady(info, Size(images[0].width, images[0].height))
            listener.onPreviewStarted()
            var index = 0L
            try {
                while (!Thread.currentThread().isInterrupted) {
                    val image = filmed(images, index)
                    if (!locked) listener.onNewExifData(exposureOf(image))
                    listener.onFrame(CameraFrame(image, MonotonicClock.INSTANCE.currentMillis(), info.orientation))
                    index++
                    Thread.sleep(33)
                }
            } catch (_: InterruptedException) {
            }
        }.apply { isDaemon = true; start() }
    }

    /**
     * The subject moves smoothly from each image to the next over [STEPS] frames, so the frames of a moving scene
     * differ whichever of them the SDK takes, however loaded the machine; a still photo (one image) stays as it is.
     */
    private fun filmed(images: List<Bitmap>, index: Long): Bitmap {
        val from = images[(index / STEPS % images.size).toInt()]
        val to = images[((index / STEPS + 1) % images.size).toInt()]
        if (from === to) return from
        val share = (index % STEPS).toFloat() / STEPS
        val (w, h) = from.width to from.height
        val a = IntArray(w * h).also { from.getPixels(it, 0, w, 0, 0, w, h) }
        val b = IntArray(w * h).also { to.getPixels(it, 0, w, 0, 0, w, h) }
        fun mix(i: Int, shift: Int) = Math.round(((a[i] shr shift) and 255) * (1 - share) + ((b[i] shr shift) and 255) * share) shl shift
        return Bitmap.createBitmap(IntArray(w * h) { (255 shl 24) or mix(it, 16) or mix(it, 8) or mix(it, 0) }, w, h, Bitmap.Config.ARGB_8888)
    }

    /** Auto exposure: the darker the image, the longer the exposure and the higher the ISO. */
    private fun exposureOf(image: Bitmap): QualitySettings {
        var sum = 0.0
        val step = maxOf(1, image.width / 16)
        var count = 0
        for (y in 0 until image.height step step) for (x in 0 until image.width step step) {
            val c = image.getPixel(x, y)
            sum += 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)
            count++
        }
        val gain = 128.0 / maxOf(8.0, sum / count)
        return QualitySettings(iso = 100.0 * gain, fNumber = 1.8, exposureTime = 0.01 * gain)
    }

    override fun lockExposure() {
        locked = true
        listener.onExposureLockChanged(true)
    }

    override fun unlockExposure() {
        locked = false
        listener.onExposureLockChanged(false)
    }

    override fun stop(onStopped: () -> Unit) {
        thread?.interrupt()
        thread = null
        onStopped()
    }

    private companion object {
        const val STEPS = 30
    }
}
