package com.ixrerex.commons.camera

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import com.ixrerex.commons.utils.FileUtil
import com.ixrerex.core.models.AuthorizationModel
import com.ixrerex.jvision.jvcorejava.swig.ImageSource
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt

/** Image operations on camera frames. */
object CameraUtils {

    /**
     * Cuts the part of the frame that [cropRect] (in preview surface coordinates, the frame filling
     * the surface center-cropped) shows, narrowed to [aspectRatio] around its center; a [size] with
     * a positive width scales the result to it.
     */
    @JvmStatic
    fun centerCropImageSource(
        src: ImageSource,
        previewProperties: PreviewProperties,
        metaData: Frame.MetaData,
        cropRect: Rect,
        aspectRatio: Float,
        size: Size
    ): ImageSource? {
        val image = src.bitmap ?: return null
        val surface = previewProperties.surface
        var area = Rect(0, 0, image.width, image.height)
        if (surface.width > 0 && surface.height > 0 && !cropRect.isEmpty) {
            val scale = max(surface.width.toFloat() / image.width, surface.height.toFloat() / image.height)
            val offsetX = (image.width * scale - surface.width) / 2
            val offsetY = (image.height * scale - surface.height) / 2
            area = Rect(
                ((cropRect.left + offsetX) / scale).roundToInt(), ((cropRect.top + offsetY) / scale).roundToInt(),
                ((cropRect.right + offsetX) / scale).roundToInt(), ((cropRect.bottom + offsetY) / scale).roundToInt()
            )
            if (!area.intersect(0, 0, image.width, image.height)) return null
        }
        val crop = determineCropRect(area, aspectRatio)
        if (crop.isEmpty) return null
        val pixels = IntArray(crop.width() * crop.height())
        image.getPixels(pixels, 0, crop.width(), crop.left, crop.top, crop.width(), crop.height())
        var bitmap = Bitmap.createBitmap(pixels, crop.width(), crop.height(), Bitmap.Config.ARGB_8888)
        if (size.width > 0 && size.height > 0) {
            bitmap = scale(bitmap, size.width, size.height)
        }
        return ImageSource(bitmap)
    }

    /** The largest rect of [aspectRatio] (width / height) centered in [rect]. */
    @JvmStatic
    fun determineCropRect(rect: Rect, aspectRatio: Float): Rect {
        var width = rect.width()
        var height = rect.height()
        if (width > height * aspectRatio) {
            width = (height * aspectRatio).toInt()
        } else {
            height = (width / aspectRatio).toInt()
        }
        val left = rect.left + (rect.width() - width) / 2
        val top = rect.top + (rect.height() - height) / 2
        return Rect(left, top, left + width, top + height)
    }

    /** The image scaled to [width] x [height], then turned by [rotation] degrees. */
    @JvmStatic
    fun rgb2bitmap(src: ImageSource, width: Int, height: Int, rotation: Int): Bitmap? {
        val image = src.bitmap ?: return null
        val scaled = scale(image, width, height)
        if (rotation % 360 == 0) return scaled
        return Bitmap.createBitmap(scaled, 0, 0, width, height, Matrix().apply { postRotate(rotation.toFloat()) }, true)
    }

    /** The image resampled (nearest pixel) to [width] x [height]. */
    private fun scale(image: Bitmap, width: Int, height: Int): Bitmap {
        val source = IntArray(image.width * image.height)
        image.getPixels(source, 0, image.width, 0, 0, image.width, image.height)
        val pixels = IntArray(width * height) { i ->
            source[(i / width) * image.height / height * image.width + (i % width) * image.width / width]
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Maps the quadrilateral [topLeft], [topRight], [bottomRight], [bottomLeft] of the image onto
     * a rectangle of [size], leaving a margin of [dw] and [dh] pixels around it.
     */
    @JvmStatic
    fun dewarp(
        src: ImageSource,
        topLeft: PointF,
        topRight: PointF,
        bottomRight: PointF,
        bottomLeft: PointF,
        dw: Float,
        dh: Float,
        size: Size
    ): Bitmap {
        val image = requireNotNull(src.bitmap) { "the image was released" }
        val width = size.width.toFloat()
        val height = size.height.toFloat()
        // the homography from the output rectangle (inside the margin) back onto the quadrilateral
        val m = homography(
            floatArrayOf(dw, dh, width - dw, dh, width - dw, height - dh, dw, height - dh),
            floatArrayOf(topLeft.x, topLeft.y, topRight.x, topRight.y, bottomRight.x, bottomRight.y, bottomLeft.x, bottomLeft.y)
        )
        val source = IntArray(image.width * image.height)
        image.getPixels(source, 0, image.width, 0, 0, image.width, image.height)
        val pixels = IntArray(size.width * size.height)
        for (y in 0 until size.height) {
            for (x in 0 until size.width) {
                val w = m[6] * x + m[7] * y + m[8]
                val sx = ((m[0] * x + m[1] * y + m[2]) / w).toInt()
                val sy = ((m[3] * x + m[4] * y + m[5]) / w).toInt()
                if (sx in 0 until image.width && sy in 0 until image.height) {
                    pixels[y * size.width + x] = source[sy * image.width + sx]
                }
            }
        }
        return Bitmap.createBitmap(pixels, size.width, size.height, Bitmap.Config.ARGB_8888)
    }

    /** The 3 x 3 projective map (row-major, last entry 1) taking the four points [from] onto [to]. */
    private fun homography(from: FloatArray, to: FloatArray): FloatArray {
        // two equations per point pair in the eight unknowns, solved by Gauss-Jordan elimination
        val rows = Array(8) { DoubleArray(9) }
        for (i in 0 until 4) {
            val x = from[2 * i].toDouble()
            val y = from[2 * i + 1].toDouble()
            val u = to[2 * i].toDouble()
            val v = to[2 * i + 1].toDouble()
            rows[2 * i] = doubleArrayOf(x, y, 1.0, 0.0, 0.0, 0.0, -u * x, -u * y, u)
            rows[2 * i + 1] = doubleArrayOf(0.0, 0.0, 0.0, x, y, 1.0, -v * x, -v * y, v)
        }
        for (column in 0 until 8) {
            val pivot = (column until 8).maxByOrNull { kotlin.math.abs(rows[it][column]) }!!
            rows[column] = rows[pivot].also { rows[pivot] = rows[column] }
            for (row in 0 until 8) {
                if (row == column) continue
                val factor = rows[row][column] / rows[column][column]
                for (k in column until 9) rows[row][k] -= factor * rows[column][k]
            }
        }
        return FloatArray(9) { if (it == 8) 1f else (rows[it][8] / rows[it][it]).toFloat() }
    }

    /** The part of the frame that [areaCrop] (in preview surface coordinates) shows, as a new bitmap. */
    @JvmStatic
    fun getBitmap(src: ImageSource, previewProperties: PreviewProperties, metaData: Frame.MetaData, areaCrop: Rect): Bitmap? {
        val image = src.bitmap ?: return null
        val aspectRatio = if (areaCrop.isEmpty) image.width.toFloat() / image.height else areaCrop.width().toFloat() / areaCrop.height()
        val bitmap = centerCropImageSource(src, previewProperties, metaData, areaCrop, aspectRatio, Size(0, 0))?.bitmap
        return if (bitmap === image) image.copy(Bitmap.Config.ARGB_8888, false) else bitmap
    }

    /** Compresses [bitmap] and writes it to [file] encrypted with [sessionKey] (see FileUtil.saveToFile). */
    @JvmStatic
    fun saveBitmap(bitmap: Bitmap, file: File, format: Bitmap.CompressFormat, quality: Int, sessionKey: AuthorizationModel.SessionKey) {
        val bytes = ByteArrayOutputStream()
        bitmap.compress(format, quality, bytes)
        FileUtil.saveToFile(bytes.toByteArray(), file, sessionKey)
    }
}
