package com.ixrerex.commons.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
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
        var bitmap = Bitmap.createBitmap(image, crop.left, crop.top, crop.width(), crop.height())
        if (size.width > 0 && size.height > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, size.width, size.height, true)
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
        val scaled = Bitmap.createScaledBitmap(image, width, height, true)
        if (rotation % 360 == 0) return scaled
        return Bitmap.createBitmap(scaled, 0, 0, width, height, Matrix().apply { postRotate(rotation.toFloat()) }, true)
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
        val output = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        val width = size.width.toFloat()
        val height = size.height.toFloat()
        val matrix = Matrix()
        matrix.setPolyToPoly(
            floatArrayOf(topLeft.x, topLeft.y, topRight.x, topRight.y, bottomRight.x, bottomRight.y, bottomLeft.x, bottomLeft.y), 0,
            floatArrayOf(dw, dh, width - dw, dh, width - dw, height - dh, dw, height - dh), 0,
            4
        )
        Canvas(output).drawBitmap(image, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        return output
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
