/*
 * Runs an NFC chip read of an identity document as one scan part, from an access key built out of
 * the part's MRZ document data to an upload of the results. The init block hands that key, a
 * certificate model and this object as subscriber to the NFC controller, and startNfc turns the
 * reader on only once an activity is attached and NFC is on. Reader statuses arrive through
 * onUpdate, which collects them, saves the face image and keeps the MRZ string and additional
 * data. onResult merges them into the MrzDataModel and uploads the part, while onError stores
 * partial data and asks for a retry or uploads. The upload's own result, routed back through the
 * ApiBinding onResult, marks the part complete.
 */
package com.ixrerex.core.extraction.nfc.scanpart

import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.ixrerex.analytics.Analytics
import com.ixrerex.analytics.MetaInfo
import com.ixrerex.analytics.MobileEvents
import com.ixrerex.commons.log.Log
import com.ixrerex.commons.utils.FileUtil
import com.ixrerex.core.Controller
import com.ixrerex.core.api.calls.UploadCall
import com.ixrerex.core.enums.EMRTDStatus
import com.ixrerex.core.environment.Environment
import com.ixrerex.core.extraction.nfc.R
import com.ixrerex.core.extraction.nfc.core.NfcControllerInterface
import com.ixrerex.core.interfaces.ActivityAttacherInterface
import com.ixrerex.core.model.InvokeOnUiThread
import com.ixrerex.core.model.SubscriberWithUpdate
import com.ixrerex.core.models.ApiCallDataModel
import com.ixrerex.core.models.MrzDataModel
import com.ixrerex.core.models.PhysicalIdScanPartModel
import com.ixrerex.core.models.SettingsModel
import com.ixrerex.core.network.ApiBinding
import com.ixrerex.core.network.ApiCall
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.enums.IxrerexScanMode
import com.ixrerex.sdk.enums.IxrerexScanStep
import com.ixrerex.sdk.enums.IxrerexScanUpdate
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import com.ixrerex.sdk.retry.IxrerexRetryReason
import com.ixrerex.sdk.views.IxrerexActivityAttacher
import com.ixrerex.sdk.views.IxrerexAnimationView
import ixrerex.nfc.CertificateModel
import ixrerex.nfc.MrtdResultModel
import ixrerex.nfc.MrzKey
import ixrerex.nfc.NfcPassportAnimator
import ixrerex.nfc.PassportData
import ixrerex.nfc.PassportSession
import ixrerex.nfc.ReaderStatus
import ixrerex.nfc.CheckType
import ixrerex.nfc.ResultStatus
import net.sf.scuba.smartcards.CardServiceException
import java.io.File
import java.util.Date
import java.util.Locale

/**
 * Acts at once as a scan part, a receiver of the host activity, a subscriber to reader statuses
 * and a binding for UploadCall results.
 */
class NfcScanPart constructor(controller: Controller, credential: IxrerexIDCredential, scanPartModel: PhysicalIdScanPartModel, scanPartInterface: IxrerexScanPartInterface, nfcController: NfcControllerInterface) :
    ScanPart<PhysicalIdScanPartModel>(controller, credential, scanPartModel, scanPartInterface), ActivityAttacherInterface, SubscriberWithUpdate<ReaderStatus, ReaderStatus>, ApiBinding {
    override val hasFallback: Boolean = false
    private var activityAttacher: IxrerexActivityAttacher? = null
    /**
     * Holds the status of each non-INIT step in arrival order; an INIT status clears it, and both
     * onResult and onError wrap it into an MrtdResultModel.
     */
    private var readResults: MutableList<ReaderStatus> = mutableListOf()
    /**
     * Divisor for progress percentages, fixed in init from the number of CheckType values.
     */
    private val stepCount: Int

    override val isCancelable: Boolean = true
    private var nfcMandatory = false
    private var maxRetries = 0
    /**
     * Counts errors that led to a retry; retry() does not reset it, so it keeps growing across
     * attempts.
     */
    private var retryCount = 0
    /**
     * True when the issuing country is USA or CAN, case-insensitively; it chooses the help
     * animation variant.
     */
    private var usOrCanada: Boolean
    private var additionalData: PassportData? = null
    private var mrzString: String? = null

    /**
     * Set by a reader error and cleared by retry; startNfc only enables the reader while it is
     * false.
     */
    private var stopped = false
    /**
     * True only when the last error came from BAC_CHECK with a CardServiceException; it selects
     * DENIED over NOT_PERFORMED and the retry reason.
     */
    private var bacFailed = false

    private val nfcController: NfcControllerInterface

    override val scanMode: IxrerexScanMode
        get() = IxrerexScanMode.NFC

    override fun start() {
        super.start()
        startNfc()
    }

    private fun startNfc() {
        // The reader cannot start without an activity, so the host is asked to attach one;
        // setActivityAttacher then calls back into this method.
        if (activityAttacher == null || activityAttacher?.activity == null) {
            sendScanStep(IxrerexScanStep.ATTACH_ACTIVITY)
            return
        }

        // NFC is off on the device, so a retry with reason code 301 is requested so the user can
        // turn it on.
        if (!nfcController.isNfcEnabled(controller.context)) {
            sendScanStep(IxrerexScanStep.RETRY, IxrerexRetryReason(301,
                controller.context.getString(R.string.ixrerex_nfc_retry_enable_capability)))
            return
        }

        nfcController.setEnabled(nfcController.isNfcEnabled(controller.context) && !stopped)
        nfcController.start(activityAttacher?.activity)
        sendScanStep(IxrerexScanStep.STARTED, scanPartModel.credentialPart)
    }

    override fun retry(reason: IxrerexRetryReason) {
        super.retry(reason)
        // Both flags are cleared before restarting, so the reader is enabled again and a new
        // failure is judged afresh.
        stopped = false
        bacFailed = false
        startNfc()
    }

    override fun cancel() {
        (scanPartModel.documentData as MrzDataModel).eMRTDStatus = if (bacFailed) EMRTDStatus.DENIED else EMRTDStatus.NOT_PERFORMED
        stopNfc()
        super.cancel()
    }

    override fun finish() {
        stopNfc()
        super.finish()
    }

    private fun stopNfc() {
        // Turns off the reader and detaches this part as subscriber, so no statuses reach it after
        // finish or cancel.
        nfcController.setEnabled(false)
        nfcController.setSubscriber(null)
    }

    override fun setActivityAttacher(activityAttacher: IxrerexActivityAttacher?) {
        this.activityAttacher = activityAttacher

        // Attaching an activity, or passing null, runs the start checks again.
        startNfc()
    }

    override fun getHelpAnimation(animationView: IxrerexAnimationView) {
        animationView.removeAllViews()

        val layout = LayoutInflater.from(animationView.context).inflate(R.layout.ixrerex_nfc_helpanimation, animationView, false) as RelativeLayout
        val animator = NfcPassportAnimator(animationView.context)
        animationView.addView(layout)
        animator.bind(animationView, usOrCanada)
        animator.start()
        // Keeps the animator reachable from the animation view through its tag.
        animationView.tag = animator
    }

    @InvokeOnUiThread
    override fun onError(error: Throwable) {
        // Other throwables are ignored; only a ReaderStatus carries the check type and exception
        // used below.
        if (error !is ReaderStatus) {
            return
        }

        // The reader is turned off first so no further statuses arrive while retry or upload is
        // decided.
        nfcController.setEnabled(false)

        stopped = true

        bacFailed = error.state === CheckType.BAC_CHECK && error.exception is CardServiceException

        Log.d(TAG, "onError: $error")
        // Whatever was read so far still goes into the document data, passed with false where the
        // success path passes true.
        val results = MrtdResultModel(readResults, additionalData, mrzString)
        val mrzDataModel = scanPartModel.documentData as? MrzDataModel
        mrzDataModel?.run {
            setMrtdData(results, false)
            eMRTDStatus = if (bacFailed) EMRTDStatus.DENIED else EMRTDStatus.NOT_PERFORMED
        }

        // Give up and upload what was read once the retries are used up, unless NFC is mandatory
        if (retryCount >= maxRetries && !nfcMandatory) {
            // With maxRetries 2 and NFC optional, the first two errors retry (retryCount goes 0 to
            // 1, then 1 to 2) and the third uploads. If NFC is mandatory this branch is never
            // taken, so retries continue without limit.
            sendUpdate(IxrerexScanUpdate.NFC_EXTRACTION_FINISHED)
            uploadResults()
        } else {
            retryCount++
            if (bacFailed) {
                // Code 302 marks a BAC failure; 303 covers every other reader error.
                sendScanStep(IxrerexScanStep.RETRY, IxrerexRetryReason(302,
                    controller.context.getString(R.string.ixrerex_nfc_retry_error_general)))
            } else {
                sendScanStep(IxrerexScanStep.RETRY, IxrerexRetryReason(303,
                    controller.context.getString(R.string.ixrerex_nfc_retry_tag_lost)))
            }
        }

    }

    @InvokeOnUiThread
    override fun onResult(status: ReaderStatus?) {
        nfcController.setEnabled(false)
        Log.d(TAG, "onComplete")

        // An error status only marks the read as stopped; nothing is stored or uploaded here.
        if (status?.isError == true) {
            stopped = true
            return
        }

        val sb = StringBuilder("NFC Scan results").append("\n")
        for (result: ReaderStatus in readResults) {
            sb.append(result.toString()).append("\n")
        }

        // The document's personal data stays out of the log: only whether it was read.
        additionalData?.let { sb.append("\n").append("additional data read") }
        mrzString?.let { sb.append("\n").append("MRZ read") }
        Log.d(TAG, sb.toString())

        val results: MrtdResultModel = MrtdResultModel(readResults, additionalData, mrzString)
        logResults(results)
        sendUpdate(update = IxrerexScanUpdate.NFC_EXTRACTION_FINISHED)

        // Chip details are copied only when the part has document data and the chip returned
        // document data; the cast assumes an MrzDataModel.
        if (scanPartModel.documentData != null) {
            if (results.getDocumentData() != null) {
                val mrzDataModel = scanPartModel.documentData as MrzDataModel
                // The issuing date is overwritten only when the chip supplied one.
                results.getDocumentData()?.documentDetails?.dateOfIssue?.let { mrzDataModel.issuingDate = it }
                mrzDataModel.eMRTDStatus = results.getVerificationStatus()
                mrzDataModel.placeOfBirth = results.getPlaceOfBirth()
                mrzDataModel.setMrtdData(results, true)
            }
        }

        // Set before the upload; the upload's result sets it again and sends CAN_FINISH.
        complete = true
        uploadResults()
    }

    override fun getBindingClasses(): Array<Class<out ApiCall<*>>> {
        // Only UploadCall results are routed to this part's onResult and onError.
        return arrayOf(UploadCall::class.java)
    }

    private fun uploadResults() {
        controller.backendManager.uploadPart(credential, scanPartModel)
    }

    @InvokeOnUiThread
    override fun onUpdate(readResult: ReaderStatus) {
        // INIT is not counted as progress; it only restarts collection through notifyStarted.
        if (readResult.state !== CheckType.INIT) {
            readResults.add(readResult)
            sendUpdate(IxrerexScanUpdate.NFC_EXTRACTION_PROGRESS,
                (readResult.state.ordinal * (100 / stepCount)))
            Log.d(TAG, "onProgressUpdate: $readResult")
        }
        when (readResult.state) {
            CheckType.INIT -> notifyStarted()
            CheckType.READ_LDS -> logMrz(readResult)
            CheckType.FACE_IMAGE -> {
                when (readResult.verdict) {
                    // A successful face image is written to disk; a failed one only adds an
                    // analytics event with the exception message.
                    ResultStatus.SUCCESSFUL -> saveImage(readResult)
                    ResultStatus.FAILED -> {
                        val info = MetaInfo().apply {
                            put("additionalData", readResult.exception?.message)
                        }
                        Analytics.add(MobileEvents.misc("nfcImageError", info))
                    }
                    else -> {}
                }
            }
            // A null payload leaves additionalData null.
            CheckType.ADDITIONAL_DATA -> additionalData = readResult.data as PassportData?
            else -> {}
        }
    }

    private fun logMrz(status: ReaderStatus) {
        // The payload must be a String or null; the value is kept for the result model.
        mrzString = status.data as String?
        mrzString?.let {
            // The MRZ string holds both lines back to back
            val split: Int = it.length / 2
            val line1 = it.substring(0, split)
            val line2 = it.substring(split)
            // Only the line lengths are logged: the lines hold the holder's personal data.
            Log.i(TAG, "MRZ line 1: ${line1.length} characters")
            Log.i(TAG, "MRZ line 2: ${line2.length} characters")
        }
    }

    private fun logResults(results: MrtdResultModel?) {
        if (results == null) {
            Log.w(TAG, "no MrtdScanResult present")
            return
        }

        for (readResult: ReaderStatus in results.getReadResults()) {
            Log.d(TAG, readResult.toString())
        }
        if (results.getDocumentData() != null) {
            Log.d(TAG, "additional data present")
        } else {
            Log.w(TAG, "no additional data present!")
        }

        // Logs only the MRZ length, or 0 when there is none.
        Log.d(TAG, "MRZ: " + (results.mrzString?.length ?: 0) + " characters")
    }

    override fun onError(apiCallDataModel: ApiCallDataModel<*>, e: Throwable?) {
        // Only upload failures are forwarded to the controller, together with the call class.
        if (apiCallDataModel.call === UploadCall::class.java) {
            controller.onError(e, apiCallDataModel.call)
        }
    }

    private fun saveImage(status: ReaderStatus) {
        // The payload is expected to be a pair of MIME type and image bytes.
        val pair = status.data as Pair<*, *>?
        pair?.let {
            val imageDirectory = Environment.getDataDirectory(controller.context)
            // The file is named tmp_ followed by the current time in milliseconds.
            val imageFile = File(imageDirectory, String.format(Locale.ENGLISH, "tmp_%d", System.currentTimeMillis()))
            (it.second as ByteArray?)?.let { bytes ->
                FileUtil.saveToFile(bytes, imageFile, controller.authorizationModel.sessionKey)
            }

            val mime = it.first as String?
            scanPartModel.fileData.mimeType = mime

            // A null MIME type or any type other than JPEG and JPEG 2000 gives an empty file type.
            scanPartModel.fileData.fileType = when (mime) {
                PassportSession.mimeTypeJpeg() -> "JPG"
                PassportSession.mimeTypeJpeg2000() -> "JPEG_2000"
                else -> ""
            }

            scanPartModel.fileData.path = imageFile.absolutePath
        }
    }

    override fun onResult(apiCallDataModel: ApiCallDataModel<*>, result: Any?) {
        if (apiCallDataModel.call === UploadCall::class.java) {
            // A successful upload completes the part and tells the flow it may finish.
            complete = true
            sendScanStep(IxrerexScanStep.CAN_FINISH)
        }
    }

    private fun notifyStarted() {
        Log.d(TAG, "onStarted")
        // Statuses from an earlier attempt are dropped, so results from different retries don't
        // mix.
        readResults.clear()
        sendUpdate(IxrerexScanUpdate.NFC_EXTRACTION_STARTED)
    }

    private companion object {
        val TAG = "NfcPresenter"
    }

    init {
        // require throws when the part has no document data; the smart cast then lets the fields
        // below be read as non-null.
        val passportData = scanPartModel.documentData
        require(passportData != null)
        val settings = controller.dataManager.get(SettingsModel::class.java)
        // Missing fields fall back to an empty string or the current date.
        val mrzKey = MrzKey(
            passportData.idNumber ?: "",
            passportData.dob ?: Date(),
            passportData.expiryDate ?: Date(),
            passportData.issuingCountry ?: "",
            settings.downloadNfcImage
        )
        // One check type is left out of the count, or two when the face image is not downloaded.
        stepCount = CheckType.values().size - if (!settings.downloadNfcImage) 2 else 1

        // The subscriber, access key and certificate model are set on the controller before any
        // start.
        nfcController.setSubscriber(this@NfcScanPart)
        nfcController.setTagAccessSpec(mrzKey)
        nfcController.setCertificateModel(controller.dataManager.get(CertificateModel::class.java))

        // The field is assigned only here; the lines above use the constructor parameter directly.
        this@NfcScanPart.nfcController = nfcController

        usOrCanada =
            mrzKey.countryIso3.equals("USA", ignoreCase = true) || mrzKey.countryIso3.equals("CAN", ignoreCase = true)
        nfcMandatory = settings.nfcMandatory
        maxRetries = settings.nfcRetries
        retryCount = 0
    }
}
