/*
 * Bridges Dart method calls to one Controller session and to at most one running scan part, which
 * it also serves as host, so the part's steps and updates come back here and leave as events. The
 * session comes from "init", and every other call that uses controller!! fails until it has run.
 * Starting any part cancels the previous one, and the models kept alongside decide what "finish"
 * and the CAN_FINISH step report. A call that throws is answered as a method error named after the
 * exception class, and events are dropped while Dart is not listening.
 */
package com.ixrerex.jumiomobilesdk

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import com.ixrerex.core.Controller
import com.ixrerex.core.api.calls.JallelorTokenCall
import com.ixrerex.core.data.ScanMode
import com.ixrerex.core.data.country.Country
import com.ixrerex.core.data.digitaldocument.DigitalDocumentType
import com.ixrerex.core.face.FaceScanPartModel
import com.ixrerex.core.interfaces.DigitalIdScanPartInterface
import com.ixrerex.core.models.ApiCallDataModel
import com.ixrerex.core.models.DigitalIdScanPartModel
import com.ixrerex.core.models.DigitalSelectionModel
import com.ixrerex.core.models.JallelorTokenModel
import com.ixrerex.core.network.ApiBinding
import com.ixrerex.core.network.ApiCall
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.enums.IxrerexCredentialPart
import com.ixrerex.sdk.enums.IxrerexDataCenter
import com.ixrerex.sdk.enums.IxrerexScanStep
import com.ixrerex.sdk.enums.IxrerexScanUpdate
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import com.ixrerex.sdk.retry.IxrerexRetryReason
import com.ixrerex.sdk.views.IxrerexAnimationView
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import ixrerex.core.OptionalDependency
import ixrerex.core.PluginRegistry
import ixrerex.core.PluginType
import ixrerex.core.SessionResult
import ixrerex.core.VerificationType
import java.util.Date
import util.CollectionUtil

/**
 * The SDK's Flutter plugin. Dart starts a session with its token and data center ("init"), runs the
 * digital-identity scan part ("startDigitalIdentity", "thirdPartyVerificationStarted", "consume", "retry",
 * "cancel", "finish") and fetches the liveness vendor's token ("livenessToken"). It also reads a passport's
 * chip ("startNfc", then "retry", "cancel", "finish"), runs the camera extractions ("startExtraction",
 * "stopExtraction"), see CaptureMethods, and the face scan part ("startFace", with "helpAnimation", "retry",
 * "cancel", "finish"). The scan part's steps, updates and errors go to Dart as events on
 * "com.ixrerex.jumiomobilesdk/events".
 */
class MobileSdkPlugin : SdkBase(), FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler,
    IxrerexScanPartInterface, ActivityAware {

    /**
     * Set in onAttachedToEngine; init and helpAnimation read it, so neither may run before the
     * engine attaches.
     */
    private lateinit var context: Context
    private var channel: MethodChannel? = null
    /**
     * Null until Dart listens and again after it cancels; send drops events in between.
     */
    private var events: EventChannel.EventSink? = null
    /**
     * Created by init, released on a new init and when the engine detaches.
     */
    private var controller: Controller? = null
    /**
     * The only scan part the method calls act on; each start cancels the previous one, and cancel
     * and finish set it to null.
     */
    private var scanPart: ScanPart<*>? = null
    /**
     * Set by startDigitalIdentity and cleared by startNfc; resultMap reports it when faceModel is
     * null.
     */
    private var scanPartModel: DigitalIdScanPartModel? = null
    /**
     * Set by startFace and cleared by the other starts; when present, resultMap reports it ahead
     * of the others.
     */
    private var faceModel: FaceScanPartModel? = null
    /**
     * Routes capture's events through the same send as the scan part's, so they share one sink.
     */
    private val capture = CaptureMethods { send(it) }
    /** The view the last help animation plays in. */
    var helpAnimationView: IxrerexAnimationView? = null
        private set

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also { it.setMethodCallHandler(this) }
        EventChannel(binding.binaryMessenger, "$CHANNEL/events").setStreamHandler(this)
    }

    /**
     * Stops any camera extraction before the controller is released and dropped.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        capture.stopExtraction()
        controller?.release()
        controller = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        capture.activity = binding.activity
    }

    /**
     * A configuration change clears the activity, and the reattach sets the new one.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        capture.activity = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        this.events = events
    }

    override fun onCancel(arguments: Any?) {
        events = null
    }

    /**
     * Arguments forced with !! throw NullPointerException when missing; that and any other
     * Exception become result.error with the exception's simple class name as code, for example
     * "NullPointerException".
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "init" -> result.success(init(call.argument<String>("token")!!, call.argument<String>("dataCenter")!!))
                "startDigitalIdentity" -> {
                    startDigitalIdentity(call.argument<String>("country")!!, call.argument<String>("subType")!!)
                    result.success(null)
                }
                "startFace" -> {
                    // A missing verificationType defaults to JALLELOR_STANDARD; an unknown name
                    // throws IllegalArgumentException.
                    startFace(VerificationType.valueOf(call.argument<String>("verificationType") ?: "JALLELOR_STANDARD"))
                    result.success(null)
                }
                "helpAnimation" -> result.success(helpAnimation())
                "thirdPartyVerificationStarted" -> {
                    (scanPart as DigitalIdScanPartInterface).thirdPartyVerificationStarted()
                    result.success(null)
                }
                "consume" -> result.success((scanPart as DigitalIdScanPartInterface).consume(Uri.parse(call.argument<String>("uri"))))
                "retry" -> {
                    // A missing message becomes an empty string; with no running part, the !!
                    // throws.
                    scanPart!!.retry(IxrerexRetryReason(call.argument<Int>("code")!!, call.argument<String>("message") ?: ""))
                    result.success(null)
                }
                "cancel" -> {
                    // The part is cancelled before it is dropped, and the call answers CANCELLED.
                    scanPart!!.cancel()
                    scanPart = null
                    result.success(SessionResult.CANCELLED.name)
                }
                "finish" -> {
                    val part = scanPart!!
                    // A finish before the part sets complete throws IllegalStateException, so Dart
                    // gets an error with that code while the part keeps running.
                    check(part.complete) { "The scan part has no result yet" }
                    part.finish()
                    scanPart = null
                    // The result is built by resultMap, from face, then digital, then NFC data.
                    result.success(mapOf("session" to SessionResult.FINISHED.name, "result" to resultMap()))
                }
                "livenessToken" -> livenessToken(result)
                "startNfc" -> {
                    // Both models are cleared so that resultMap falls through to the NFC model
                    // held by capture.
                    scanPart?.cancel()
                    scanPartModel = null
                    faceModel = null
                    scanPart = capture.startNfc(controller!!, call, this)
                    result.success(null)
                }
                "startExtraction" -> result.success(capture.startExtraction(controller!!, call))
                "stopExtraction" -> {
                    capture.stopExtraction()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            result.error(e.javaClass.simpleName, e.message, null)
        }
    }

    private fun init(token: String, dataCenter: String): Map<String, Any> {
        // A new init releases the previous session first, so only one Controller lives per plugin
        // instance.
        controller?.release()
        controller = null
        // The error callback turns each failing backend call into an "error" event naming the
        // call's class and the throwable's message.
        val session = Controller(context, token, IxrerexDataCenter.valueOf(dataCenter), { throwable, call ->
            send(mapOf("event" to "error", "call" to call.simpleName, "message" to throwable?.message).compact())
        })
        controller = session
        val registry = session.pluginRegistry
        // The answer holds the registry's version, its plugin names, its encoded status and, for
        // each OptionalDependency, whether the registry has it.
        return mapOf(
            "version" to registry.version,
            "plugins" to registry.pluginNames,
            "status" to PluginRegistry.PluginStatus.encodeStatus(registry),
            "dependencies" to OptionalDependency.values().associate { it.name to registry.hasDependency(it) }.withLowercaseKeys(),
        )
    }

    /**
     * The model is built before the old part is cancelled, and faceModel is cleared so that
     * resultMap reports this digital model.
     */
    private fun startDigitalIdentity(country: String, subType: String) {
        val model = DigitalIdScanPartModel(ScanMode.WEB, DigitalSelectionModel(Country(country), DigitalDocumentType(subType)))
        val credential = IxrerexIDCredential(listOf(IxrerexCredentialPart.DIGITAL))
        scanPart?.cancel()
        scanPartModel = model
        faceModel = null
        scanPart = controller!!.getScanPart(PluginType.DIGITAL_IDENTITY, credential, model, this).also { it.start() }
    }

    /**
     * Adds a one-shot binding for JallelorTokenCall results before jallelorToken() is called; on
     * the first result or error it removes itself and answers the pending Dart call once.
     */
    private fun livenessToken(reply: MethodChannel.Result) {
        val session = controller!!
        session.backendManager.addBinding(object : ApiBinding {
            override fun getBindingClasses(): Array<Class<out ApiCall<*>>> = arrayOf(JallelorTokenCall::class.java)

            override fun onResult(apiCallDataModel: ApiCallDataModel<*>, result: Any?) {
                session.backendManager.removeBinding(this)
                // Uses has and not get, because get would create an empty model when none is
                // stored.
                val stored = session.dataManager.has(JallelorTokenModel::class.java)
                // A result that is not a JallelorTokenModel gives a null token.
                reply.success(mapOf("token" to (result as? JallelorTokenModel)?.token, "stored" to stored).compact())
            }

            override fun onError(apiCallDataModel: ApiCallDataModel<*>, throwable: Throwable?) {
                session.backendManager.removeBinding(this)
                reply.error("LIVENESS_TOKEN", throwable?.message, null)
            }
        })
        session.backendManager.jallelorToken()
    }

    /**
     * scanPartModel is not cleared here, but faceModel takes precedence in resultMap.
     */
    private fun startFace(verificationType: VerificationType) {
        val model = FaceScanPartModel(verificationType)
        val credential = IxrerexIDCredential(listOf(IxrerexCredentialPart.FACE))
        scanPart?.cancel()
        faceModel = model
        scanPart = controller!!.getScanPart(PluginType.FACE, credential, model, this).also { it.start() }
    }

    /** Plays the scan part's help animation in a view of its own (the host shows it); answers the views it shows. */
    private fun helpAnimation(): List<String> {
        // The view is kept in helpAnimationView for the host to show. The answer is the resource
        // entry names of the views under the animation's first child, which must be a ViewGroup
        // whose views have ids, or the cast or getResourceEntryName throws.
        val view = IxrerexAnimationView(context).also { helpAnimationView = it }
        scanPart!!.getHelpAnimation(view)
        return CollectionUtil.childViews(view.getChildAt(0) as ViewGroup).map { context.resources.getResourceEntryName(it.id) }
    }

    private fun faceResultMap(model: FaceScanPartModel): Map<String, Any> = mapOf(
        "credentialPart" to model.credentialPart.name,
        "result" to model.result,
        "complete" to model.isComplete,
        "images" to model.images.map {
            // Each captured image is described by its path, size, MIME type and timestamp, never
            // by its bytes.
            mapOf("path" to it.path, "width" to it.size.width, "height" to it.size.height, "mimeType" to it.mimeType,
                "timestamp" to it.timestamp).compact()
        },
        "stats" to model.stats?.toMap(),
    ).compact()

    private fun resultMap(): Map<String, Any> {
        faceModel?.let { return faceResultMap(it) }
        val model = scanPartModel ?: return capture.nfcResult()
        // An empty outcome is sent as null, and finishedAt is the time this map is built, not when
        // the part completed.
        return mapOf(
            "credentialPart" to model.credentialPart.name,
            "country" to model.selectionModel.country.isoCode,
            "subType" to model.selectionModel.digitalDocumentType.type,
            "outcome" to model.result.ifEmpty { null },
            "complete" to model.isComplete,
            "finishedAt" to Date().getIso8601String(),
        ).compact()
    }

    /**
     * DIGITAL_IDENTITY_VIEW sends the digital part's baseUrl and html, or null when the current
     * part is not digital; RETRY sends the reason's code and message; CAN_FINISH sends the same
     * result map that "finish" answers with; any other step sends its data as text.
     */
    override fun onScanStep(scanStep: IxrerexScanStep, data: Any?) {
        val part = scanPart as? DigitalIdScanPartInterface
        val payload: Any? = when (scanStep) {
            IxrerexScanStep.DIGITAL_IDENTITY_VIEW -> part?.let { mapOf("baseUrl" to it.baseUrl, "html" to it.html) }
            IxrerexScanStep.RETRY -> (data as? IxrerexRetryReason)?.let { mapOf("code" to it.code, "message" to it.message) }
            IxrerexScanStep.CAN_FINISH -> resultMap()
            else -> data?.toString()
        }
        send(mapOf("event" to "step", "step" to scanStep.name, "data" to payload).compact())
    }

    override fun onUpdate(scanUpdate: IxrerexScanUpdate, data: Any?) {
        // Update data is sent as text or null, for example a progress value 42 as "42".
        send(mapOf("event" to "update", "update" to scanUpdate.name, "data" to data?.toString()).compact())
    }

    private fun send(event: Map<String, Any>) {
        // Drops the event when Dart has no listener.
        events?.success(event)
    }

    companion object {
        const val CHANNEL = "com.ixrerex.jumiomobilesdk"
    }
}
