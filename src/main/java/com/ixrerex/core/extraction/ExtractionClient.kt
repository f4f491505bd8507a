package com.ixrerex.core.extraction

import android.content.Context
import android.graphics.Rect
import android.os.SystemClock
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.core.extraction.ExtractionUpdateInterface.Companion.build
import com.ixrerex.core.model.StaticModel
import com.ixrerex.core.model.SubscriberWithUpdate
import com.ixrerex.core.persistence.DataManager
import com.ixrerex.jvision.jvcorejava.swig.ImageSource
import com.ixrerex.sdk.enums.IxrerexFallbackReason
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Extracts data from camera frames. The host configures it with the session's models, sets the
 * preview properties and extraction area, calls [init] and then [feed]s each camera frame; the
 * client publishes [ExtractionUpdateInterface] updates and its result to the subscribers.
 */
abstract class ExtractionClient(val context: Context) {
    var dataManager: DataManager? = null
        private set
    private var configurationModel: StaticModel? = null

    /** Whether the host should call [init] off the main thread. */
    var shouldInitAsync = false
    /** Whether the extraction area is center-cropped out of the frame. */
    var centerCropExtractionArea = false
    var configured = false
    /** Whether frames are processed, from [init] until [cancel] or [destroy]. */
    var dataExtraction = false
        private set
    var previewProperties = PreviewProperties()
    var extractionArea = Rect()
    /** The frame data of the frame being processed. */
    var extractionFrameData: Frame.MetaData? = null
        private set
    val states = ExtractionUpdateState

    var mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        private set
    val backgroundDispatcher: CoroutineDispatcher = Dispatchers.Default

    private val subscribers = CopyOnWriteArrayList<SubscriberWithUpdate<ExtractionUpdateInterface<*>, StaticModel>>()

    @Volatile
    private var busy = false
    private var frameObserver: ExtractionClient? = null
    private var samplingTimeNs = 0L
    private val frameTimes = ArrayList<Long>()

    class FramePerformance(val avg: Double = 0.0, val min: Long = 0L, val max: Long = 0L)

    fun subscribe(subscriber: SubscriberWithUpdate<ExtractionUpdateInterface<*>, StaticModel>) {
        subscribers.addIfAbsent(subscriber)
    }

    fun unsubscribe(subscriber: SubscriberWithUpdate<ExtractionUpdateInterface<*>, StaticModel>) {
        subscribers.remove(subscriber)
    }

    open fun configure(dataManager: DataManager, configurationModel: StaticModel) {
        this.dataManager = dataManager
        this.configurationModel = configurationModel
        configured = true
    }

    open fun init() {
        mainScope.cancel()
        mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        busy = false
        dataExtraction = true
    }

    open fun destroy() {
        dataExtraction = false
        frameObserver = null
        mainScope.cancel()
    }

    open fun cancel() {
        dataExtraction = false
    }

    /** Whether the client is ready for frames. */
    open fun shouldFeed(): Boolean = true

    open fun getFramePerformance(): FramePerformance = FramePerformance()

    /** Called with the frame times (ns) of each sampling period started by [startFrameRateObservation]. */
    open fun onFramesSampled(frameTimingsInNs: List<Long>) {}

    abstract fun process(imageSource: ImageSource, previewProperties: PreviewProperties, metaData: Frame.MetaData, extractionArea: Rect)

    /**
     * Hands one camera frame to the client. A frame that arrives while the previous one is still
     * processed, or while the client takes none, is dropped (and its image released).
     *
     * @return whether the frame was processed
     */
    fun feed(imageSource: ImageSource, metaData: Frame.MetaData): Boolean {
        sampleFrame(SystemClock.elapsedRealtimeNanos())
        if (!dataExtraction || busy || !shouldFeed()) {
            cleanImages(imageSource)
            return false
        }
        busy = true
        extractionFrameData = metaData
        process(imageSource, previewProperties, metaData, extractionArea)
        return true
    }

    private fun sampleFrame(now: Long) {
        val observer = frameObserver ?: return
        val sample = synchronized(frameTimes) {
            frameTimes.add(now)
            if (now - frameTimes.first() < samplingTimeNs) return
            ArrayList(frameTimes).also { frameTimes.clear() }
        }
        observer.onFramesSampled(sample)
    }

    protected fun startFrameRateObservation(samplingTimeNs: Long, observer: ExtractionClient) {
        synchronized(frameTimes) {
            frameTimes.clear()
        }
        this.samplingTimeNs = samplingTimeNs
        frameObserver = observer
    }

    protected fun triggerFallback(reason: IxrerexFallbackReason) {
        dataExtraction = false
        frameObserver = null
        publishUpdate(build(ExtractionUpdateState.fallback, reason))
    }

    protected fun publishUpdate(update: ExtractionUpdateInterface<*>) {
        subscribers.forEach { it.onUpdate(update) }
    }

    /** Publishes the result; null stands for the configured model, which the updates completed. */
    protected fun publishResult(result: StaticModel?) {
        val model = result ?: configurationModel ?: return
        subscribers.forEach { it.onResult(model) }
    }

    /** Ends the processing of the current frame: [success] tells whether it gave the result. */
    protected fun setResult(success: Boolean) {
        busy = false
        if (success) {
            dataExtraction = false
        }
    }

    protected fun cleanImages(vararg images: ImageSource?) {
        images.forEach { it?.delete() }
    }
}
