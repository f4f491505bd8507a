/*
 * Tracks one liveness scan frame by frame. process grades the face and passes a centred face of
 * the right size to follow, which asks the Listener for the crop and for frames spaced by the
 * interval. process then redraws the overlay. The capture count, the last capture time and the
 * finished and cropped flags persist between calls, and release ends the path.
 */
package com.jallelor.sdk.core

import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import android.util.Size
import com.jallelor.sdk.camera.CameraFrame
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.claim.Claim
import com.jallelor.sdk.encoder.stats.RectFitter
import com.jallelor.sdk.face.model.FaceFeature
import com.jallelor.sdk.guidance.FacePath
import com.jallelor.sdk.path.LoopPathProvider

/**
 * Liveness guidance. While the face is in range (its width between 30% and 70% of the frame's)
 * and centred in the oval, its crop is asked for (once), then a frame every frame interval; after
 * [frameCount] of them the path ends. The overlay shows the oval, the part done and a handle moving
 * round the loop with the progress.
 */
internal class FrameProcessor(
    context: Context,
    cameraInfo: CameraInfo,
    private var previewSize: Size,
    private var rendererSize: Size,
    private val sessionConfig: Claim.SessionConfig,
    private val listener: Listener,
    private val orientation: Orientation,
) {
    interface Listener {
        fun onFrameRequested(frame: CameraFrame, isGuiding: Boolean, faceProportionalRectF: RectF)
        fun cropRequested(cropRect: Rect, cropRectFNormalised: RectF)
        fun drawOverlay(fixedPath: Rect?, activePath: Rect?, handle: Rect?, clipArea: Rect?)
        fun onError(exception: Exception)
        fun onProgressUpdate(currentProgress: Double, finalProgress: Double)
    }

    val frameCount: Int get() = sessionConfig.frameCount

    private val intervalMillis = (sessionConfig.frameIntervalSeconds * 1000).toLong()
    private var captured = 0
    private var lastCaptureMillis = 0L
    private var finished = false
    private var cropped = false

    fun process(frame: CameraFrame, bitmap: android.graphics.Bitmap, face: FaceFeature?, bounds: Rect): FacePath = try {
        // With frameCount 10 and 3 frames captured, this is 0.3; a frameCount of 0 counts as done.
        val progress = if (frameCount > 0) captured.toDouble() / frameCount else 1.0
        // The checks run in this order, so a finished path wins over any face, and a size of
        // exactly 0.3 or 0.7 passes.
        when {
            finished -> FacePath.END_FACE_PATH
            face == null -> FacePath.NO_FACE_PATH
            face.normalizedSize < MIN_FACE_SIZE -> FacePath.TOO_FAR_FACE_PATH
            face.normalizedSize > MAX_FACE_SIZE -> FacePath.TOO_CLOSE_FACE_PATH
            !isCentred(face.faceBounds, bounds) -> FacePath.NO_FACE_PATH
            else -> follow(frame, face, bounds)
        }.also { drawOverlay(if (finished) 1.0 else progress) }
    } catch (e: Exception) {
        // Any exception, including one thrown by a listener, is reported, and the frame counts as
        // having no face; the overlay draw is skipped if it has not run yet.
        listener.onError(e)
        FacePath.NO_FACE_PATH
    }

    private fun follow(frame: CameraFrame, face: FaceFeature, bounds: Rect): FacePath {
        if (!cropped) {
            cropped = true
            val crop = Rect()
            // The face box is rounded outward and clipped to the bounds; if the two do not
            // overlap, the whole bounds become the crop.
            face.faceBounds.roundOut(crop)
            if (!crop.intersect(bounds)) crop.set(bounds)
            listener.cropRequested(crop, normalise(RectF(crop), bounds))
        }
        val now = SystemClock.elapsedRealtime()
        // lastCaptureMillis starts at 0, so the first followed frame is captured at once and later
        // ones one interval apart (0.2 s gives 200 ms); the last frame is not marked as guiding.
        if (captured < frameCount && now - lastCaptureMillis >= intervalMillis) {
            lastCaptureMillis = now
            captured++
            listener.onFrameRequested(frame, captured < frameCount, normalise(face.faceBounds, bounds))
            listener.onProgressUpdate(captured.toDouble() / frameCount, 1.0)
        }
        // A frameCount of 0 ends the path on the first followed frame, with no capture.
        if (captured < frameCount) return FacePath.FACE_PATH
        finished = true
        return FacePath.END_FACE_PATH
    }

    /**
     * The face centre must lie within 20% of the bounds' size of their centre: for 400×600 bounds,
     * that is 80 px across and 120 px down.
     */
    private fun isCentred(face: RectF, bounds: Rect) =
        Math.abs(face.centerX() - bounds.exactCenterX()) <= bounds.width() * CENTRE_TOLERANCE &&
            Math.abs(face.centerY() - bounds.exactCenterY()) <= bounds.height() * CENTRE_TOLERANCE

    /**
     * Divides each edge by the bounds' width or height, e.g. a left edge at 120 in 400-wide bounds
     * becomes 0.3.
     */
    private fun normalise(rect: RectF, bounds: Rect) = RectF(rect.left / bounds.width(), rect.top / bounds.height(),
        rect.right / bounds.width(), rect.bottom / bounds.height())

    private fun drawOverlay(progress: Double) {
        val oval = RectFitter.centeredFit(rendererSize.width, rendererSize.height)
        val loop = LoopPathProvider().apply {
            setScale(oval.width() / 300f)
            setPosition(oval.left, oval.top)
        }
        val (x, y) = loop.getPointAt(progress.toFloat().coerceIn(0f, 1f)).let { it[0].toInt() to it[1].toInt() }
        val fixed = Rect().also { oval.roundOut(it) }
        // The done part fills the oval's box from its top, e.g. progress 0.4 in a 500-px-high box
        // gives 200 px.
        val active = Rect(fixed.left, fixed.top, fixed.right, fixed.top + (fixed.height() * progress).toInt())
        // The handle is a 24-px square centred on the loop's point for this progress.
        listener.drawOverlay(fixed, active, Rect(x - HANDLE, y - HANDLE, x + HANDLE, y + HANDLE),
            Rect(0, 0, rendererSize.width, rendererSize.height))
    }

    fun updatePreviewSize(size: Size?) {
        if (size != null) rendererSize = size
    }

    /**
     * After this, each process call returns END_FACE_PATH and draws the overlay as complete.
     */
    fun release() {
        finished = true
    }

    private companion object {
        const val MIN_FACE_SIZE = 0.3
        const val MAX_FACE_SIZE = 0.7
        const val CENTRE_TOLERANCE = 0.2
        const val HANDLE = 12
    }
}
