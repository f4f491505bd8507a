/*
 * Holds the state of the passport chip read and of at most one camera extraction, and turns their
 * models and callbacks into plain maps for the Flutter side. startNfc builds the passport model
 * from the call's fields, keeps it in nfcModel and starts the NFC scan part, and nfcResult later
 * reads the same model back once the part has filled it. startExtraction first stops any running
 * extraction, then connects a plugin's extraction client to a subscriber that forwards updates,
 * results and errors through send, and to a camera frame listener. stopExtraction closes the
 * listener and destroys the client.
 */
package com.ixrerex.jumiomobilesdk

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import com.ixrerex.commons.camera.CameraUtils
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.commons.camera.Size
import com.ixrerex.commons.utils.FileUtil
import com.ixrerex.core.Controller
import com.ixrerex.core.MobileContext
import com.ixrerex.core.data.ScanMode
import com.ixrerex.core.data.country.Country
import com.ixrerex.core.data.document.DocumentFormat
import com.ixrerex.core.data.document.DocumentVariant
import com.ixrerex.core.data.document.PhysicalDocumentType
import com.ixrerex.core.environment.Environment
import com.ixrerex.core.extraction.ExtractionClient
import com.ixrerex.core.extraction.ExtractionUpdateInterface
import com.ixrerex.core.extraction.ExtractionUpdateState
import com.ixrerex.core.interfaces.ActivityAttacherInterface
import com.ixrerex.core.model.StaticModel
import com.ixrerex.core.model.SubscriberWithUpdate
import com.ixrerex.core.models.MrzDataModel
import com.ixrerex.core.models.PhysicalIdScanPartModel
import com.ixrerex.core.models.PhysicalSelectionModel
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.plugins.ExtractionPlugin
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.jvision.jvcorejava.swig.ImageSource
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.enums.IxrerexCredentialPart
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import com.ixrerex.sdk.views.IxrerexActivityAttacher
import device.camera.Camera
import io.flutter.plugin.common.MethodCall
import ixrerex.barcode_vision.BarcodeVisionResult
import ixrerex.core.PluginType
import ixrerex.docfinder.DocFinderClient
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The SDK plugin's capture methods: the passport chip read ("startNfc", through the NFC plugin's scan
 * part) and the camera extractions ("startExtraction" / "stopExtraction", DocFinder or barcode, fed
 * with the camera's frames). Extraction updates and results go to Dart as "extraction" events.
 */
internal class CaptureMethods(private val send: (Map<String, Any>) -> Unit) {
    /**
     * Set and cleared by the host's activity callbacks; startNfc hands its value at that moment,
     * null included, to the NFC scan part.
     */
    var activity: Activity? = null
    /**
     * The model of the last startNfc call, kept so nfcResult can read what the chip read filled
     * in; only startNfc replaces it.
     */
    var nfcModel: PhysicalIdScanPartModel? = null
        private set
    /**
     * The running extraction; stopExtraction destroys it and sets it back to null.
     */
    private var client: ExtractionClient? = null
    /**
     * The frame source feeding the client, closed by stopExtraction.
     */
    private var cameraListener: Camera.FrameListener? = null

    /**
     * Builds a one-part NFC credential for a paper passport of the call's country and starts its
     * scan part. A missing country, dateOfBirth or dateOfExpiry throws NullPointerException, and a
     * date not in yyyy-MM-dd form throws ParseException; the caller's catch turns either into a
     * method error.
     */
    fun startNfc(controller: Controller, call: MethodCall, host: IxrerexScanPartInterface): ScanPart<*> {
        // dates of the device's local calendar, as the MRZ key reads them
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
        val model = PhysicalIdScanPartModel(
            IxrerexCredentialPart.NFC, ScanMode.NFC, DocumentFormat.PAPER,
            PhysicalSelectionModel(Country(call.argument<String>("country")!!), PhysicalDocumentType.PASSPORT,
                DocumentVariant(DocumentFormat.PAPER, listOf(DocumentVariant.Part(IxrerexCredentialPart.NFC, true))))
        ).apply {
            // idNumber is not forced with !!, so it may be null; only the country and the two
            // dates are required.
            documentData = MrzDataModel().apply {
                idNumber = call.argument<String>("idNumber")
                // With no time zone set, "1990-05-17" parses to midnight of that day in the
                // device's default zone.
                dob = day.parse(call.argument<String>("dateOfBirth")!!)
                expiryDate = day.parse(call.argument<String>("dateOfExpiry")!!)
            }
        }
        // Stored before the scan part is created, so nfcResult sees this model even when
        // getScanPart or start throws.
        nfcModel = model
        val part = controller.getScanPart(PluginType.NFC, IxrerexIDCredential(listOf(IxrerexCredentialPart.NFC)), model, host)
        // The part is started first and then given its activity attacher; the cast throws
        // ClassCastException if the part does not implement ActivityAttacherInterface.
        part.start()
        (part as ActivityAttacherInterface).setActivityAttacher(IxrerexActivityAttacher(activity))
        return part
    }

    /** The chip's data as read into the document model. */
    fun nfcResult(): Map<String, Any> {
        // Throws NullPointerException when startNfc has not run; the cast relies on documentData
        // still being the MrzDataModel that startNfc set.
        val model = nfcModel!!
        val data = model.documentData as MrzDataModel
        val mrtd = data.mrtdData
        // "mrz" holds only the non-null lines, so a two-line MRZ gives two entries; "name" is
        // first name, a space, then last name; "image" gives the file's length in bytes, not its
        // content, and File.length() is 0 when the file does not exist.
        return mapOf(
            "credentialPart" to model.credentialPart.name,
            "eMRTDStatus" to data.eMRTDStatus.name,
            "complete" to data.isMrtdComplete,
            "mrz" to mrtd?.let { listOfNotNull(it.mrzData.mrzLine1, it.mrzData.mrzLine2, it.mrzData.mrzLine3) },
            "name" to mrtd?.let { "${it.getMrzFirstName()} ${it.getMrzLastName()}" },
            "placeOfBirth" to data.placeOfBirth,
            "issuingDate" to data.issuingDate?.getIso8601String(),
            "checks" to mrtd?.let {
                mapOf("bac" to it.getBacCheckResult(), "hashes" to it.getHtCheckResults(), "dsc" to it.getDscCheckResult(),
                    "rootCert" to it.getRootCertCheck(), "activeAuth" to it.getActiveAuthResult()).compact()
            },
            "image" to model.fileData.path?.let { mapOf("mimeType" to model.fileData.mimeType, "fileType" to model.fileData.fileType, "bytes" to File(it).length()) },
        ).compact()
    }

    /** Starts the extraction of the plugin [call] names ("DOCFINDER" or "BARCODE_NATIVE") on the camera's frames. */
    fun startExtraction(controller: Controller, call: MethodCall): Boolean {
        // Stopping first keeps at most one client and one camera listener active at a time.
        stopExtraction()
        // valueOf throws IllegalArgumentException for a plugin name that PluginType does not
        // define.
        val type = PluginType.valueOf(call.argument<String>("plugin")!!)
        val plugin = controller.pluginRegistry.getPlugin<ExtractionPlugin>(type)
        // Any type but DOCFINDER, for example BARCODE_NATIVE, gets the barcode scan mode.
        val model = ScanPartModel(IxrerexCredentialPart.FRONT, if (type == PluginType.DOCFINDER) ScanMode.DOCFINDER else ScanMode.BARCODE)
        // The plugin is preloaded before the usability check; when it is unusable the call answers
        // false with no client created, and the extraction stopped above stays stopped.
        plugin.preload(controller)
        if (!plugin.isUsable(controller, model)) return false
        // A missing width or height defaults to 800, so both preview sizes and the extraction area
        // then describe an 800 by 800 frame.
        val width = call.argument<Int>("width") ?: 800
        val height = call.argument<Int>("height") ?: 800
        val extraction = plugin.getExtractionClient(MobileContext(controller.context))
        extraction.subscribe(object : SubscriberWithUpdate<ExtractionUpdateInterface<*>, StaticModel> {
            override fun onUpdate(update: ExtractionUpdateInterface<*>) {
                // Each update goes out with its state's constant name and a description of its
                // data; describing a Bitmap also writes a file.
                send(mapOf("event" to "extraction", "state" to stateName(update.state), "data" to describe(controller, model, update)).compact())
            }

            override fun onResult(result: StaticModel) {
                // A barcode result gives its format and raw value, a ScanPartModel result gives
                // its file's path and MIME type, and any other result its toString.
                val data: Any? = when (result) {
                    is BarcodeVisionResult -> mapOf("format" to result.format, "rawValue" to result.rawValue)
                    is ScanPartModel -> mapOf("path" to result.fileData.path, "mimeType" to result.fileData.mimeType).compact()
                    else -> result.toString()
                }
                send(mapOf("event" to "extractionResult", "data" to data).compact())
            }

            override fun onError(error: Throwable) {
                send(mapOf("event" to "error", "message" to error.toString()))
            }
        })
        // The client is configured, sized and given its area before init, and init runs before the
        // camera delivers any frame.
        extraction.configure(controller.dataManager, model)
        extraction.previewProperties = PreviewProperties(Size(width, height), Size(width, height))
        // DocFinder crops the frame's centred square and maps its corners back onto the extraction area
        extraction.extractionArea = if (type == PluginType.DOCFINDER) CameraUtils.determineCropRect(Rect(0, 0, width, height), DocFinderClient.ASPECT_RATIO)
            else Rect(0, 0, width, height)
        extraction.init()
        client = extraction
        // Every camera frame is wrapped with its timestamp and fed to the client captured here,
        // not to the client field.
        val listener = Camera.FrameListener { frame, timestamp -> extraction.feed(ImageSource(frame), Frame.MetaData(timestamp)) }
        cameraListener = listener
        Camera.open(listener)
        return true
    }

    fun stopExtraction() {
        // Does nothing when no extraction has run, since both fields are then null.
        cameraListener?.let { Camera.close(it) }
        client?.destroy()
        client = null
    }

    /**
     * Looks up by reflection the int field of ExtractionUpdateState whose value equals state; a
     * null state or one with no matching constant comes back as its number as text, for example
     * "7" or "null".
     */
    private fun stateName(state: Int?): String =
        ExtractionUpdateState::class.java.declaredFields.firstOrNull { it.type == Int::class.java && it.getInt(null) == state }?.name ?: "$state"

    /** Corner points as "x,y" pairs; the shot's image is kept encrypted as the part's file. */
    private fun describe(controller: Controller, model: ScanPartModel, update: ExtractionUpdateInterface<*>): Any? = when (val data = update.data) {
        is List<*> -> data.filterIsInstance<PointF>().map { "${it.x.toInt()},${it.y.toInt()}" }
        is Bitmap -> {
            // Each shot is compressed to JPEG at quality 90 and overwrites the model's fileData,
            // so the model names only the latest shot; Dart receives only the image's width and
            // height.
            val jpeg = ByteArrayOutputStream().also { data.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            val file = File(Environment.getDataDirectory(controller.context), "document_${System.currentTimeMillis()}")
            FileUtil.saveToFile(jpeg, file, controller.authorizationModel.sessionKey)
            model.fileData.path = file.absolutePath
            model.fileData.mimeType = "image/jpeg"
            model.fileData.fileType = "JPG"
            mapOf("width" to data.width, "height" to data.height)
        }
        is Frame.MetaData -> mapOf("timeStamp" to data.timeStamp)
        null -> null
        else -> data.toString()
    }
}
