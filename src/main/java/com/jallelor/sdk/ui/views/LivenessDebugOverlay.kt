/*
 * Draws debug marks for one face. Callers push the face box, gaze vector, landmark points and head
 * pose through the setters, set an offset, then call refresh. The setters only store values;
 * nothing is redrawn until refresh or another invalidation runs onDraw.
 */
package com.jallelor.sdk.ui.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.jallelor.sdk.encoder.stats.Vector
import com.jallelor.sdk.face.model.FaceFeature

/** The liveness debug drawing: face box, gaze, landmarks and head pose, moved by the debug position. */
internal class LivenessDebugOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.YELLOW
        style = Paint.Style.STROKE
        strokeWidth = 3f
        textSize = 28f
    }
    private var faceBounds: RectF? = null
    private var gazeVector: Vector? = null
    private var landmarks: List<PointF> = emptyList()
    private var headPose: FaceFeature.Pose? = null
    private var offset = PointF()

    fun setFaceBounds(bounds: RectF?) { faceBounds = bounds }
    fun setGazeVector(vector: Vector?) { gazeVector = vector }
    fun setLandmarks(points: List<PointF>) { landmarks = points }
    fun setHeadPose(pose: FaceFeature.Pose?) { headPose = pose }
    fun setDebugPosition(x: Float, y: Float) { offset = PointF(x, y) }
    fun refresh() = invalidate()

    override fun onDraw(canvas: Canvas) {
        // Translating first shifts every later shape, the landmarks included, by the debug
        // position.
        canvas.translate(offset.x, offset.y)
        // Without face bounds nothing is drawn, even when landmarks or a pose are set.
        val face = faceBounds ?: return
        canvas.drawRect(face, paint)
        // The gaze text's baseline sits 32 px below the box; a box bottom of 400 puts it at 432.
        gazeVector?.let { canvas.drawText("gaze $it", face.left, face.bottom + 32f, paint) }
        landmarks.forEach { canvas.drawCircle(it.x, it.y, 4f, paint) }
        headPose?.let { canvas.drawText("r ${it.roll} y ${it.yaw} p ${it.pitch}", face.left, face.top - 8f, paint) }
    }
}
