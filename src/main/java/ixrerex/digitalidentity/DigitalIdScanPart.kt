package ixrerex.digitalidentity

import android.net.Uri

import com.ixrerex.analytics.Analytics
import com.ixrerex.analytics.MobileEvents
import com.ixrerex.commons.log.Log
import com.ixrerex.core.Controller
import com.ixrerex.core.api.calls.DigitalIdentityOutcomeCall
import com.ixrerex.core.api.calls.DigitalIdentityWebContentResult
import com.ixrerex.core.api.calls.DigitalIdentityWebViewCall
import com.ixrerex.core.interfaces.DigitalIdScanPartInterface
import com.ixrerex.core.models.ApiCallDataModel
import com.ixrerex.core.models.DigitalIdScanPartModel
import com.ixrerex.core.network.ApiBinding
import com.ixrerex.core.network.ApiCall
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.core.util.LocaleUtil
import com.ixrerex.core.util.deviceUtil
import com.ixrerex.core.util.getBcp47
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.enums.IxrerexScanMode
import com.ixrerex.sdk.enums.IxrerexScanStep
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import com.ixrerex.sdk.retry.IxrerexRetryReason
import com.ixrerex.sdk.retry.IxrerexRetryReasonDigitalIdentity
import com.ixrerex.sdk.views.IxrerexAnimationView

import java.util.Locale

import org.json.JSONObject

/**
 * Scan part for digital identity. It loads web content from the backend, waits for a redirect deep
 * link, then fetches the outcome. Results of the two calls in getBindingClasses arrive in onResult
 * and onError.
 */
internal class DigitalIdScanPart(
    controller: Controller,
    credential: IxrerexIDCredential,
    scanPartModel: DigitalIdScanPartModel,
    scanPartInterface: IxrerexScanPartInterface
) : ScanPart<DigitalIdScanPartModel>(controller, credential, scanPartModel, scanPartInterface),
    DigitalIdScanPartInterface,
    ApiBinding {

    override var hasFallback: Boolean = false

    /*
         Values in relation to the scan part that can be used by the workflow to build UI elements
     */

    /** Defines that this scan part can be canceled. */
    override val isCancelable: Boolean = true

    /** The scan mode of this scan part. */
    override val scanMode: IxrerexScanMode = IxrerexScanMode.WEB

    /** The baseUrl of the HTML page. */
    override var baseUrl: String = ""

    /** The HTML code. */
    override var html: String = ""

    /** Request the WebView content from the backend. */
    fun requestWebView() {
        // PREPARE goes out before the request, so the workflow shows a prepare state until
        // onResult sends STARTED.
        sendScanStep(IxrerexScanStep.PREPARE)

        controller.backendManager.digitalIdentityWebView(
            token = controller.authorizationModel.token,
            subType = scanPartModel.selectionModel.digitalDocumentType.type,
            language = LocaleUtil.getLocale(controller.context)?.getBcp47() ?: "en-US",
            darkMode = deviceUtil.isDarkModeActive(controller.context)
        )
    }

    /**
     * Cancels the scan part and any running backend call.
     */
    override fun cancel() {
        // The order matters: the base cancel runs first, then the running backend call is stopped
        // so no late result reaches onResult, and only then is the state reset.
        super.cancel()
        controller.backendManager.cancelCall(true)
        reset()
    }

    /**
     * Called if the scan part should consume a deep link.
     */
    override fun consume(deepLink: Uri): Boolean {
        // A redirect is only taken during THIRD_PARTY_VERIFICATION. At any other step it returns
        // false and the link is left for others.
        if (deepLink.isDigitalIdRedirect() &&
            scanPartModel.scanStep == IxrerexScanStep.THIRD_PARTY_VERIFICATION
        ) {
            Analytics.add(MobileEvents.userAction("deeplink", values = deepLink.toString()))
            sendScanStep(IxrerexScanStep.PROCESSING)

            // The result comes back through onResult as a DigitalIdentityOutcomeCall.
            controller.backendManager.digitalIdentityOutcome(controller.authorizationModel.token)
            return true
        }

        return false
    }

    /**
     * Called if the backend has returned of a successful result/response of the given api call.
     */
    override fun onResult(apiCallDataModel: ApiCallDataModel<*>, result: Any?) {
        when (apiCallDataModel.call) {
            DigitalIdentityWebViewCall::class.java -> {
                // STARTED is sent before the cast, so it goes out even when the result type does
                // not match and no view step follows.
                sendScanStep(IxrerexScanStep.STARTED)

                // We have received a response from our backend. We need to use RequestUrl and parameters as Base URL here.
                val webViewContentResult = result as? DigitalIdentityWebContentResult ?: return

                html = webViewContentResult.html
                // Missing or wrongly typed entries become empty values, so every query parameter
                // is still written.
                val jwt = apiCallDataModel.data["DATA_JWT"] as? String ?: ""
                val subtype = apiCallDataModel.data["DATA_DI_SUBTYPE"] as? String ?: ""
                val locale = apiCallDataModel.data["DATA_LOCALE"] as? String ?: ""
                val darkMode = apiCallDataModel.data["DATA_DARK_MODE"] as? Boolean ?: ""

                // Example: jwt "abc", subtype "mdl", locale "de-DE" and dark mode true give
                // "<requestUrl>?jwt=abc&di-subtype=MDL&locale=de-DE&darkmode=true".
                baseUrl = "${webViewContentResult.requestUrl}?" +
                        "jwt=$jwt&" +
                        "di-subtype=${subtype.uppercase()}&" +
                        "locale=$locale&" +
                        "darkmode=$darkMode"

                // html and baseUrl are both set before this step, so the view reads the new
                // content.
                sendScanStep(IxrerexScanStep.DIGITAL_IDENTITY_VIEW)
            }
            DigitalIdentityOutcomeCall::class.java -> {
                val outcomeJson = result as? JSONObject ?: return

                Log.d("DIGITAL ID - outcome: $outcomeJson")

                val outcome = outcomeJson.optString("outcome")

                // The match ignores case, so "success" also completes the part.
                if (outcome.uppercase() == "SUCCESS") {
                    // add result to the model; only a success is stored, so a failed outcome leaves
                    // the model incomplete.
                    scanPartModel.result = outcome
                    complete = true
                    sendScanStep(IxrerexScanStep.CAN_FINISH, scanPartModel)
                } else {
                    // determine retry reason according to fatal error response
                    val retryReason = if (outcome.uppercase() == "USER_CANCELLATION") {
                        // Code 2 is the one getRetryMessage maps to the cancelled message. All
                        // other outcomes go through fromString.
                        2
                    } else {
                        IxrerexRetryReasonDigitalIdentity.fromString(outcome)
                    }
                    val retryMessage = getRetryMessage(retryReason, controller.context)
                    sendScanStep(
                        IxrerexScanStep.RETRY, IxrerexRetryReason(
                            retryReason,
                            retryMessage
                        )
                    )
                }
            }
        }
    }

    /**
     * Retries the scan part and requests the web view content again.
     */
    override fun retry(reason: IxrerexRetryReason) {
        super.retry(reason)
        // A retry loads fresh web content, which rebuilds html and baseUrl.
        requestWebView()
    }

    /**
     * Called if a scan part has been started either from the workflow or from the SDK itself.
     */
    override fun start() {
        super.start()
        requestWebView()
    }

    /**
     * Called when the third party verification has been started.
     */
    override fun thirdPartyVerificationStarted() {
        // Entering this step is what lets consume accept the redirect deep link.
        sendScanStep(IxrerexScanStep.THIRD_PARTY_VERIFICATION)
    }

    override fun onError(apiCallDataModel: ApiCallDataModel<*>, throwable: Throwable) {
        // Errors from either bound call go to the controller together with the call class.
        controller.onError(throwable, apiCallDataModel.call)
    }

    override fun getBindingClasses(): Array<Class<out ApiCall<*>>> =
        arrayOf(
            DigitalIdentityWebViewCall::class.java,
            DigitalIdentityOutcomeCall::class.java
        )

    /** This scan part has no help animation. */
    override fun getHelpAnimation(animationView: IxrerexAnimationView) {
        // empty on purpose
    }
}
