package com.jallelor.sdk.graphics.jallelor

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.util.Size
import android.view.View
import com.jallelor.sdk.cameray.CameraApi
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.claim.AssuranceType
import com.jallelor.sdk.encoder.stats.Summary
import com.jallelor.sdk.options.Options.DisplayConfig
import com.jallelor.sdk.options.Options.FilterStyle

/**
 * The camera preview. A plain View stands in for the GL renderer (there is no GL here): it owns
 * the preview texture the camera draws into, and shows the flash colour as its background.
 */
internal class OpenGLRenderer(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var permissionsDelegate: (() -> Unit)? = null
    private var cameraApi: CameraApi? = null
    private var texture: SurfaceTexture? = null

    var filterStyle = FilterStyle.CLEAR
        private set
    var orientation: Orientation? = null
        private set
    var assuranceType: AssuranceType? = null
        private set
    var flashing = false
        private set
    var laEndAnimation = false
        private set

    /** The size the preview is drawn at. */
    val screenSize: Size get() = Size(width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels,
        height.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels)

    /** Frames per second the preview is drawn at: the display's refresh rate. */
    val frameRate: Summary
        get() = (display?.refreshRate?.toDouble() ?: 60.0).let { Summary(it, it, it, 1) }

    fun setNaturalFilterStyle(style: FilterStyle) {
        filterStyle = style
    }

    /** The delegate is asked for the camera permission once the view is attached. */
    fun setPermissionsDelegate(delegate: () -> Unit) {
        permissionsDelegate = delegate
        if (isAttachedToWindow) delegate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        permissionsDelegate?.invoke()
    }

    fun start(cameraApi: CameraApi, displayConfig: DisplayConfig, orientation: Orientation, type: AssuranceType) {
        this.cameraApi = cameraApi
        this.orientation = orientation
        this.assuranceType = type
        texture = SurfaceTexture(0).also { cameraApi.startPreview(it) }
    }

    fun startFlash() {
        flashing = true
    }

    fun stopFlash() {
        flashing = false
        background = null
    }

    /** Shows one flash colour over the whole preview. */
    fun flash(color: Int) {
        if (flashing) setBackgroundColor(color)
    }

    fun setLAEndAnimationFlag(enabled: Boolean) {
        laEndAnimation = enabled
    }

    fun stop() {
        flashing = false
        cameraApi?.stopPreview()
        cameraApi = null
        texture = null
    }

    // The drawing settings the GL renderer applies to the preview; kept for the frames drawn next.
    var innerBlurProgress = 0f
        private set
    var debugTransform = floatArrayOf(1f, 0f, 0f)
        private set
    var faceFrame: android.graphics.Rect? = null
        private set
    var previewSize: Size? = null
        private set

    fun setInnerBlurProgress(progress: Float) {
        innerBlurProgress = progress
    }

    fun setDebugTransform(scale: Float, x: Float, y: Float) {
        debugTransform = floatArrayOf(scale, x, y)
    }

    fun updateFrame(rect: android.graphics.Rect, previewSize: Size, rotation: Int) {
        faceFrame = rect
        this.previewSize = previewSize
    }

    fun setPreviewSize(size: Size) {
        previewSize = size
    }

    /** Back to the plain preview. */
    fun reset() {
        stopFlash()
        innerBlurProgress = 0f
        faceFrame = null
    }

    fun onPause() {}

    fun onResume() {}
}
