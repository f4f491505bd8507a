/*
 * Runs a corner-detection model on camera frames, guides the user with published hints until a
 * document's corners stay steady for a hold period, then dewarps the cropped frame, optionally
 * classifies it and publishes the result. configure stores the CDN feature model, init loads the
 * models and starts frame-rate sampling, and process launches one coroutine per frame that crops
 * and infers off the main thread, maps the corners to screen pixels and checks fit, straightness
 * and movement. holdStartTime and lastCorners carry the hold timer across frames, and the running
 * flag stops further frames once a capture begins. Sampled frame rates count threshold failures,
 * and too many of them trigger a fallback and turn DocFinder off for the session.
 */
package ixrerex.docfinder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import android.os.SystemClock
import com.ixrerex.analytics.Analytics
import com.ixrerex.analytics.MetaInfo
import com.ixrerex.analytics.MobileEvents
import com.ixrerex.commons.camera.CameraUtils
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.commons.camera.Size
import com.ixrerex.commons.log.Log
import com.ixrerex.commons.utils.DeviceRotationManager
import com.ixrerex.core.cdn.CDNEncryptedEntry
import com.ixrerex.core.cdn.CDNFeatureModel
import com.ixrerex.core.extraction.ExtractionClient
import com.ixrerex.core.extraction.ExtractionUpdateInterface.Companion.build
import com.ixrerex.core.extraction.ExtractionUpdateState
import com.ixrerex.core.model.StaticModel
import com.ixrerex.core.models.ExtractionModeModel
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.models.SettingsModel
import com.ixrerex.core.performance.FrameRateUtils
import com.ixrerex.core.persistence.DataManager
import com.ixrerex.core.util.deviceUtil
import com.ixrerex.jvision.jvcorejava.swig.ImageSource
import com.ixrerex.sdk.enums.IxrerexFallbackReason
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DocFinderClient(
    context: Context
) : ExtractionClient(context) {

    companion object {
        const val TAG = "DocFinderClient"

        /**
         * Milliseconds the corners must stay steady before the shot is taken.
         */
        const val HOLD_STILL_TIME = 1500L

        const val MAX_THREADS = 4

        /**
         * 1.0 makes both the model crop and the crop rect square.
         */
        const val ASPECT_RATIO = 1.0f

        const val MODEL_FEATURE = "docfinderModel"
        const val CLASSIFIER_MODEL_FEATURE = "classifierOnDeviceV2"
        const val MODEL_INIT_TIMEOUT_MS = 5000L

        const val CORNER_MODEL_WIDTH = 224
        const val CLASSIFIER_WIDTH = 224
        const val CLASSIFIER_HEIGHT = 224

        // the corner model returns x and y for each of the four corners
        const val CORNER_FLOAT_COUNT = 8
        const val TOTAL_CORNERS = 4

        /**
         * Fraction of the top side length allowed as movement between frames while the hold timer
         * runs.
         */
        const val TILT_THRESHOLD = 0.1f
        /**
         * Lower and upper bounds passed to checkFit; onDocFinderFinished also uses them to size
         * the dewarp margins.
         */
        const val SIZE_MIN = 0.12f
        const val SIZE_MAX = 0.32f

        val defaultDevice = Classifier.Device.CPU
    }

    private var previewWidth = 0
    private var previewHeight = 0

    private var cornerDetector: CornerDetectionClassifier? = null
    private var documentClassifier: DocumentClassifier? = null

    private var featureModel: CDNFeatureModel? = null

    /**
     * Running count of failed frame-rate samples, kept within 0..violationLimit by
     * onFramesSampled.
     */
    private var thresholdFailures = 0

    /**
     * Guards launching frame work in process and the model lifecycle in destroy, cancel and
     * shouldFeed, so a model is not closed while a frame is being dispatched.
     */
    private val lock = Object()
    /**
     * Once set to true by a finished hold, it makes process and in-flight frame coroutines drop
     * their frames; in this class only init replaces it with a fresh false flag.
     */
    private var running = AtomicBoolean(false)

    // documentfinder holds corners for a short period of time before shutter
    @Volatile
    private var holdStartTime = -1L
    /**
     * Corners published on the previous frame, the reference for the movement check.
     */
    private var lastCorners = CornerPoints()

    // variables for performance profiling
    private var initStatus = ""
    private val frameTimings = ArrayList<Long>()

    // frame rate monitoring
    private var frameRateThreshold = 4L
    private var violationLimit = 3
    private val frameRates = ArrayList<Long>()
    private val frameRateLock = Any()

    init {
        shouldInitAsync = true
        centerCropExtractionArea = true
    }

    /**
     * Used whenever no usable corner model exists, so the session falls back instead of running
     * without a detector.
     */
    private fun reportModelUnavailable() {
        Analytics.add(MobileEvents.misc("docFinderModelNotAvailable"))
        triggerFallback(IxrerexFallbackReason.LOW_PERFORMANCE)
    }

    //region Frame Rate Monitoring
    private fun startFrameRateMonitoring() {
        synchronized(frameRateLock) {
            frameRates.clear()
        }

        dataManager?.get(SettingsModel::class.java)?.let {
            val samplingTime = TimeUnit.NANOSECONDS.convert(
                it.docFinderSamplingTimeInMs,
                TimeUnit.MILLISECONDS
            )

            frameRateThreshold = it.docFinderFrameRateThreshold
            violationLimit = it.docFinderViolationLimit

            startFrameRateObservation(samplingTime, this)
            Log.d(
                TAG, """Frame rate observation initialised with:
                |$frameRateThreshold FPS threshold
                |$samplingTime Ns sampling time
                |$violationLimit violation limit""".trimMargin()
            )
        } ?: run {
            throw UnsupportedOperationException("${DocFinderClient::class.java.simpleName} must be configured before initialising!")
        }
    }

    /**
     * Reports the rates gathered since the last call and clears them, so each call covers a fresh
     * window. With no samples, minOrNull is null and an empty FramePerformance is returned without
     * touching the list.
     */
    override fun getFramePerformance(): FramePerformance {
        synchronized(frameRateLock) {
            val avg = frameRates.average()
            val min = frameRates.minOrNull()
            val max = frameRates.maxOrNull()

            return if (min == null || max == null) {
                FramePerformance()
            } else {
                frameRates.clear()
                FramePerformance(avg, min, max)
            }
        }
    }

    /**
     * The sample's timestamps are in nanoseconds, hence the 1_000_000_000 divisor for a per-second
     * rate.
     */
    override fun onFramesSampled(frameTimingsInNs: List<Long>) {
        val frameRate = FrameRateUtils.getFrameRateFromSample(
            frameTimingsInNs,
            1_000_000_000
        )

        synchronized(frameRateLock) {
            frameRates.add(frameRate)
        }

        if (FrameRateUtils.checkThresholdForFrameRate(
                frameRate,
                frameRateThreshold
            )
        ) {
            Log.d(TAG, "Frame Rate is $frameRate, threshold is $frameRateThreshold")
            // A passing sample forgives one earlier failure instead of resetting the count. With a
            // limit of 3: fail, fail (2), pass (1), fail (2), fail (3) reaches the limit and falls
            // back.
            thresholdFailures = (thresholdFailures - 1).coerceIn(0, violationLimit)
        } else {
            Log.w(TAG, "Threshold failure: Frame Rate is $frameRate, threshold is $frameRateThreshold")
            // Pre-increment so the sample that reaches the limit triggers the fallback at once.
            if (++thresholdFailures >= violationLimit) {
                Log.w(
                    TAG,
                    "Too many threshold failures ($thresholdFailures), falling back to other extraction method"
                )
                Analytics.add(MobileEvents.misc("docFinderFrameRateFallback"))
                triggerFallback(IxrerexFallbackReason.LOW_PERFORMANCE)
                disableDocFinder()
            }
        }
    }
    //endregion

    override fun configure(dataManager: DataManager, configurationModel: StaticModel) {
        super.configure(dataManager, configurationModel)

        // Any failure here, including a wrong model type, is logged and marks the client
        // unconfigured instead of throwing; featureModel then stays unset.
        try {
            if (configurationModel !is ScanPartModel) {
                throw IllegalArgumentException("Configuration model should be an instance of ScanPartModel")
            }

            featureModel = dataManager.get(CDNFeatureModel::class.java)
        } catch (e: Exception) {
            Log.printStackTrace(e)
            configured = false
        }
    }

    /**
     * Steps run in order: read the preview size, reset the hold timer and running flag, load the
     * corner model, then the classifier, then start frame-rate monitoring. A missing feature model
     * or corner entry reports the model as unavailable, and a failed corner load returns before
     * the classifier or monitoring start.
     */
    override fun init() {
        super.init()
        val startInitTime = SystemClock.uptimeMillis()

        previewWidth = previewProperties.preview.width
        previewHeight = previewProperties.preview.height

        holdStartTime = -1L

        // A new flag rather than set(false); coroutines from before init still hold the old flag
        // object.
        running = AtomicBoolean(false)

        val localModel = featureModel
        if (localModel == null) {
            reportModelUnavailable()
        } else {
            if (localModel.has(MODEL_FEATURE)) {
                val preferredDevice = defaultDevice
                val threads = MAX_THREADS

                // Create the corner detector
                if (!loadCornerDetector(localModel, preferredDevice, threads)) {
                    return
                }

                loadDocumentClassifier(localModel, preferredDevice, threads)

                startFrameRateMonitoring()

                // Records how long model loading took, both in the log status and as a performance
                // analytics event.
                with(SystemClock.uptimeMillis() - startInitTime) {
                    initStatus = "Initialization: ${this} ms"

                    Analytics.add(MobileEvents.performance(TAG, MetaInfo().apply {
                        put("initTime", this@with)
                    }))
                }

                Log.v(TAG, initStatus)
            } else {
                reportModelUnavailable()
            }
        }
    }

    /**
     * Returns false and triggers the low-performance fallback when the corner model cannot be
     * built. A missing entry (requireNotNull) and a model of the wrong type (the cast) both land
     * in the catch, which also clears the cached entry.
     */
    private fun loadCornerDetector(
        localModel: CDNFeatureModel,
        preferredDevice: Classifier.Device,
        threads: Int
    ): Boolean {
        var success = true
        val modelEntry = localModel[MODEL_FEATURE]
        try {
            cornerDetector = requireNotNull(modelEntry) {
                "Could not find encrypted model for $MODEL_FEATURE"
            }.run {
                createClassifier(
                    this,
                    preferredDevice,
                    threads
                ) as CornerDetectionClassifier
            }
        } catch (e: Exception) {
            modelEntry?.also {
                if (it.isAssetFile && deviceUtil.isDebug(context)) {
                    it.name.substringAfterLast("/")
                }
            }
            Log.e(TAG, "Failed to create $MODEL_FEATURE classifier.", e)
            localModel.clean(MODEL_FEATURE)

            Analytics.add(MobileEvents.misc("docFinderLoadingFailed"))
            success = false
            triggerFallback(IxrerexFallbackReason.LOW_PERFORMANCE)
        }
        return success
    }

    /**
     * The document classifier loads only when analytics is enabled, since its results are only
     * reported to analytics. A failed load is logged and clears the cached entry but does not
     * trigger a fallback, so documentClassifier stays null and classifyDocument returns an empty
     * map. Throws if no SettingsModel is present.
     */
    private fun loadDocumentClassifier(
        localModel: CDNFeatureModel,
        preferredDevice: Classifier.Device,
        threads: Int
    ) {
        dataManager?.get(SettingsModel::class.java)?.let { settings ->
            if (settings.isAnalyticsEnabled) {
                val modelEntry = localModel[CLASSIFIER_MODEL_FEATURE]
                try {
                    documentClassifier = requireNotNull(modelEntry) {
                        "Could not find encrypted model $CLASSIFIER_MODEL_FEATURE"
                    }.run {
                        createClassifier(
                            this,
                            preferredDevice,
                            threads
                        ) as DocumentClassifier
                    }
                } catch (e: Exception) {
                    modelEntry?.also {
                        if (it.isAssetFile && deviceUtil.isDebug(context)) {
                            it.name.substringAfterLast("/")
                        }
                    }
                    Log.e(
                        TAG,
                        "Failed to create $CLASSIFIER_MODEL_FEATURE classifier.",
                        e
                    )
                    localModel.clean(CLASSIFIER_MODEL_FEATURE)

                    Analytics.add(MobileEvents.misc("classifierOnDeviceLoadingFailed"))
                }
            }
        } ?: run {
            throw UnsupportedOperationException("${DocFinderClient::class.java.simpleName} must be configured before initialising!")
        }
    }

    /**
     * The init timeout comes from SettingsModel, or 5000 ms when settings or the value are
     * missing. The creation time is logged for profiling.
     */
    private fun createClassifier(
        modelEntry: CDNEncryptedEntry,
        preferredDevice: Classifier.Device,
        threads: Int
    ): Classifier {
        val startAt = SystemClock.uptimeMillis()
        Log.v(
            TAG,
            "Creating $modelEntry classifier (device=$preferredDevice, numThreads=$threads)"
        )

        return Classifier.create(
            modelEntry,
            threads,
            dataManager?.get(SettingsModel::class.java)?.docFinderModelInitTimeoutInMs
                ?: MODEL_INIT_TIMEOUT_MS
        ).also {
            with(SystemClock.uptimeMillis() - startAt) {
                Log.v(TAG, "$modelEntry classifier creation time: $this")
            }
        }
    }

    /**
     * Closes both models under the lock so process and shouldFeed do not use them while they are
     * closed.
     */
    override fun destroy() {
        synchronized(lock) {
            super.destroy()
            cornerDetector?.close()
            documentClassifier?.close()
        }
    }

    /**
     * Only the checks and the launch run under the lock; the frame's work runs in a coroutine, so
     * several frames can be in flight at once. Frames are skipped while extraction is off or a
     * capture is already running.
     */
    override fun process(
        imageSource: ImageSource,
        previewProperties: PreviewProperties,
        metaData: Frame.MetaData,
        extractionArea: Rect
    ) {
        synchronized(lock) {
            // Start the clock
            val startTime = SystemClock.uptimeMillis()

            // Return if data processing is not necessary
            if (!dataExtraction || running.get()) {
                return
            }

            mainScope.launch {
                // Each frame keeps its own cropped image and crop rect, as another frame in flight
                // crops at the same time.
                var croppedImageSource: ImageSource? = null
                try {
                    val (recognitions, cropped, croppedRect) = recognizeCorners(
                        imageSource,
                        previewProperties,
                        metaData,
                        extractionArea
                    )
                    croppedImageSource = cropped

                    // Another frame may have started the capture while this one was in inference,
                    // so this frame's images are released and it stops.
                    if (running.get()) {
                        cleanImages(imageSource, croppedImageSource)
                        return@launch
                    }

                    frameTimings.add(SystemClock.uptimeMillis() - startTime)

                    // The extraction area is centred in the surface, so half the size difference
                    // shifts model coordinates to surface pixels. A 1080x1920 surface with a
                    // 1080x1080 area gives offsetX 0 and offsetY 420.
                    val offsetX =
                        Math.abs(previewProperties.surface.width - extractionArea.width()) / 2
                    val offsetY =
                        Math.abs(previewProperties.surface.height - extractionArea.height()) / 2

                    val cornerPoints = buildCorners(
                        recognitions,
                        extractionArea.width(),
                        extractionArea.height(),
                        offsetX,
                        offsetY
                    )

                    // No usable corners: clear the overlay, restart the hold timer and ask the
                    // user to centre the document.
                    if (cornerPoints.isDegenerate()) {
                        publishCorners()
                        val update = build(ExtractionUpdateState.centerId, null)
                        publishUpdate(update)
                    } else if (checkCornerPosition(
                            cornerPoints, metaData.isPortrait || DeviceRotationManager.isTabletDevice(
                                context
                            )
                        )
                    ) {
                        val tilt = lastCorners.distanceTo(cornerPoints)

                        // With a top side of 300 px, movement below 30 px counts as steady. The
                        // timer starts only on the first steady frame and keeps running across
                        // later steady frames; any other path calls publishCorners, which restarts
                        // it.
                        if (tilt < TILT_THRESHOLD * cornerPoints.topSide) {
                            if (holdStartTime < 0) {
                                holdStartTime = SystemClock.uptimeMillis()
                            }

                            val update =
                                build(states.pointsState(), cornerPoints.copyCorners())
                            publishUpdate(update)

                            val holdStillUpdate = build(ExtractionUpdateState.holdStill, null)
                            publishUpdate(holdStillUpdate)
                        } else {
                            publishCorners(cornerPoints)
                        }
                    } else {
                        publishCorners(cornerPoints)
                    }

                    // Only continue once the timer has run for at least HOLD_STILL_TIME. Started
                    // at 10,000 ms, a frame at 11,200 ms (1,200 elapsed) keeps waiting; one at
                    // 11,500 ms or later proceeds.
                    if (holdStartTime <= 0 || SystemClock.uptimeMillis() - holdStartTime < HOLD_STILL_TIME) {
                        cleanImages(imageSource, croppedImageSource)
                        Log.v(TAG, "Bitmap-Transformation, Inference, Validity check took: ${(SystemClock.uptimeMillis() - startTime)} ms")

                        setResult(false)
                        return@launch
                    }

                    // Set before the long capture work so that later frames stop at the checks in
                    // process and in their coroutines.
                    running.set(true)
                    holdStartTime = -1L

                    // The same model output mapped into the cropped image's own pixel space
                    // without offsets, because the dewarp works on the cropped source, not the
                    // surface.
                    val croppedImageSourceCorners = buildCorners(
                        recognitions,
                        croppedRect.width(),
                        croppedRect.height(),
                        0,
                        0
                    )

                    Log.d(
                        TAG,
                        "imageSourceCroppedCorners: $croppedImageSourceCorners"
                    )

                    val localImageSource = croppedImageSource
                    if (localImageSource != null) {
                        onDocFinderFinished(localImageSource, croppedImageSourceCorners)
                    } else {
                        cleanImages(imageSource)
                        setResult(false)
                        return@launch
                    }

                    setResult(true)
                } catch (e: Exception) {
                    Log.e(TAG, e)
                    cleanImages(imageSource, croppedImageSource)
                    setResult(false)
                }
            }
        }
    }

    /**
     * Marks DocFinder disabled in the session's ExtractionModeModel; nothing happens if there is
     * no DataManager.
     */
    private fun disableDocFinder() {
        dataManager?.let {
            it.get(ExtractionModeModel::class.java).docFinderEnabled = false
        }

        Log.w(TAG, "Disabled DocFinder for the session due to fallback")
    }

    // Publishes the given corners and restarts the hold timer
    private fun publishCorners(corners: CornerPoints = CornerPoints()) {
        publishUpdate(build(states.cornersState(), corners.copyCorners()))
        holdStartTime = -1L
        lastCorners = corners
    }

    /**
     * checkFit returns -1 for too small and 1 for too large; any other value moves on to the shape
     * checks. Each failing check publishes one hint and returns false, so at most one hint goes
     * out per frame. The area passed in is the client's extractionArea property.
     */
    private fun checkCornerPosition(c: CornerPoints, isPortrait: Boolean): Boolean {
        return with(c.checkFit(isPortrait, extractionArea, SIZE_MIN, SIZE_MAX)) {
            if (this == -1) {
                val update = build(ExtractionUpdateState.moveCloser, null)
                publishUpdate(update)
                false
            } else if (this == 1) {
                val update = build(ExtractionUpdateState.tooClose, null)
                publishUpdate(update)
                false
            } else if (!c.hasParallelSides()) {
                val update = build(ExtractionUpdateState.holdStraight, null)
                publishUpdate(update)
                false
            } else if (!c.hasRightAngles()) {
                val update = build(ExtractionUpdateState.holdStraight, null)
                publishUpdate(update)
                false
            } else {
                true
            }
        }
    }

    /**
     * Expects eight normalized values as x,y pairs for four corners, scaled by width and height
     * and shifted by the offsets. An x of 0.5 with width 1080 and offset 0 gives 540 px. A
     * different count, or any value outside 0..1, yields a default CornerPoints.
     */
    private fun buildCorners(
        recognitions: List<Classifier.Recognition>,
        width: Int,
        height: Int,
        offsetX: Int,
        offsetY: Int
    ): CornerPoints {
        return if (recognitions.size == CORNER_FLOAT_COUNT) {
            val valid = recognitions.all { it.getConfidence() in 0f..1f }

            if (valid) {
                val pixelCorners = (0 until TOTAL_CORNERS).map { i ->
                    PointF(
                        recognitions[i * 2].getConfidence() * width + offsetX,
                        recognitions[i * 2 + 1].getConfidence() * height + offsetY
                    )
                }

                CornerPoints(pixelCorners[0], pixelCorners[1], pixelCorners[2], pixelCorners[3])
            } else {
                CornerPoints()
            }
        } else {
            CornerPoints()
        }
    }

    /**
     * Clears the drawn points and announces the shot on the main context, then dewarps and
     * classifies on the background dispatcher. Classification results are reported back on the
     * main context before the image is saved and the result is published. The source image is
     * released at the end.
     */
    private suspend fun onDocFinderFinished(src: ImageSource, corners: CornerPoints) {
        withContext(mainScope.coroutineContext) {
            val clearCornersUpdate = build(states.pointsState(), emptyList<Any>())
            publishUpdate(clearCornersUpdate)

            val update = build(ExtractionUpdateState.shotTaken, extractionFrameData)
            publishUpdate(update)

            withContext(backgroundDispatcher) {
                Log.logThreadInfoWithMessage("running classification")

                // Margins grow with the document's size. A top side of 200 px gives dw 12 and an
                // output width of 224; a left side of 300 px gives dh 48 and an output height of
                // 396.
                val dw = corners.topSide * SIZE_MIN / 2
                val dh = corners.leftSide * SIZE_MAX / 2
                val resizedRGB = CameraUtils.dewarp(
                    src,
                    corners.topLeft,
                    corners.topRight,
                    corners.bottomRight,
                    corners.bottomLeft,
                    dw,
                    dh,
                    Size(
                        (corners.topSide + 2 * dw).toInt(),
                        (corners.leftSide + 2 * dh).toInt()
                    )
                )

                val results = classifyDocument(resizedRGB)
                withContext(mainScope.coroutineContext) {
                    Log.logThreadInfoWithMessage("reporting classification")
                    reportClassification(results)
                }

                Log.logThreadInfoWithMessage("publishing classification")

                publishUpdate(build(ExtractionUpdateState.saveImage, resizedRGB))

                publishResult(null)
                cleanImages(src)
            }
        }
    }

    /**
     * Crops the frame to a square around cropRect, scales it to the 224x224 model input and runs
     * the corner detector, all on the background dispatcher. If the crop, the bitmap or the
     * detector is missing, the recognition list is empty, which buildCorners turns into default
     * corners. The crop rect falls back to a 0x0 source when cropping yields nothing.
     */
    private suspend fun recognizeCorners(
        src: ImageSource,
        previewProperties: PreviewProperties,
        metaData: Frame.MetaData,
        cropRect: Rect
    ): Triple<List<Classifier.Recognition>, ImageSource?, Rect> {
        return withContext(backgroundDispatcher) {
            // crop image for model
            val imageSource = CameraUtils.centerCropImageSource(
                src,
                previewProperties,
                metaData,
                cropRect,
                ASPECT_RATIO,
                Size(-1, -1)
            )

            val croppedRect =
                CameraUtils.determineCropRect(Rect(0, 0, imageSource?.Width() ?: 0, imageSource?.Height() ?: 0), ASPECT_RATIO)

            Log.v(TAG, "cropped rgb; width: ${imageSource?.Width()} and height: ${imageSource?.Height()}")

            val rgbBitmap = imageSource?.let {
                CameraUtils.rgb2bitmap(
                    it,
                    CORNER_MODEL_WIDTH,
                    CORNER_MODEL_WIDTH,
                    0
                )
            }

            Triple(rgbBitmap?.let { cornerDetector?.recognize(it) } ?: emptyList(), imageSource, croppedRect)
        }
    }

    /**
     * Frames are accepted only after the corner detector exists and reports ready; read under the
     * lock to avoid racing destroy.
     */
    override fun shouldFeed(): Boolean {
        synchronized(lock) {
            return cornerDetector?.isReady() ?: false
        }
    }

    /**
     * Scales without filtering to the classifier's 224x224 input. An empty map is returned when no
     * classifier was loaded.
     */
    private suspend fun classifyDocument(bitmap: Bitmap): Map<String, DocumentClassifierResult> {
        return withContext(backgroundDispatcher) {
            Bitmap.createScaledBitmap(
                bitmap,
                CLASSIFIER_WIDTH,
                CLASSIFIER_HEIGHT,
                false
            ).let {
                documentClassifier?.classify(it) ?: emptyMap()
            }
        }
    }


    /**
     * Each result is flattened to "label;index;confidence" under its key, and the classifier
     * model's file name is added so events can be tied to a model.
     */
    private fun reportClassification(
        eventMap: Map<String, DocumentClassifierResult>
    ) {
        val meta = MetaInfo().apply {
            for ((key, value) in eventMap) {
                put(key, "${value.label};${value.index};${value.confidence}")
            }
            put("file", featureModel?.get(CLASSIFIER_MODEL_FEATURE)?.name)
        }
        Analytics.add(MobileEvents.misc(CLASSIFIER_MODEL_FEATURE, meta))
    }

    /**
     * Cancels the scope's Job, which stops in-flight frame coroutines, then clears timings and the
     * hold timer and cancels both models, all under the lock.
     */
    override fun cancel() {
        synchronized(lock) {
            super.cancel()
            mainScope.coroutineContext.cancel()
            frameTimings.clear()
            holdStartTime = -1L
            cornerDetector?.cancel()
            documentClassifier?.cancel()
        }
    }
}
