package com.ixrerex.core.extraction.nfc

import androidx.annotation.Keep
import com.ixrerex.core.Controller
import com.ixrerex.core.ServiceLocator
import com.ixrerex.core.ServiceLocatorInterface
import com.ixrerex.core.extraction.nfc.core.NfcControllerInterface
import com.ixrerex.core.extraction.nfc.scanpart.NfcScanPart
import com.ixrerex.core.models.MrzDataModel
import com.ixrerex.core.models.PhysicalIdScanPartModel
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.plugins.ScanPartPlugin
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.sdk.credentials.IxrerexCredential
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import java.security.cert.CertificateException
import ixrerex.nfc.CertificateModel
import ixrerex.nfc.StateMachine

/**
 * NfcPlugin is an implementation of [ScanPartPlugin] allowing to perform
 * an NFC scanning step as indicated by [NfcScanPart].
 *
 * This type of plugin only supports a [PhysicalIdScanPartModel] with MRZ data.
 */
@Keep
class NfcPlugin : ScanPartPlugin {

    /**
     * Resolved once per plugin instance. The same controller is handed to every scan part created
     * here and is stopped in unload.
     */
    private val nfcController: NfcControllerInterface = ServiceLocator.getServiceImplementation(
            NfcControllerInterface::class.java)

    override val version = "4.7.1 (10)"

    /**
     * Initialize the scan part instance based on the provided [ScanPartModel].
     *
     * @param controller The current [Controller] instance.
     * @param credential The currently active credential.
     * @param scanPartModel The [ScanPartModel] to initialize.
     * @param scanPartInterface Callback interface to deliver status.
     *
     * @return An initialized [ScanPart] implementation.
     *
     * @throws IllegalArgumentException when credential, scanPartModel or its document data
     * are not of the types required by [NfcScanPart]
     */
    override fun <T : ScanPartModel> getScanPart(
        controller: Controller,
        credential: IxrerexCredential,
        scanPartModel: T,
        scanPartInterface: IxrerexScanPartInterface
    ): ScanPart<*> {
        // The three checks run in this order and throw before any scan part is built, so a wrong
        // credential is reported even when the model is also wrong.
        if (credential !is IxrerexIDCredential) {
            throw IllegalArgumentException("credential needs to be instance of " + IxrerexIDCredential::class.java.simpleName)
        }
        if (scanPartModel !is PhysicalIdScanPartModel) {
            throw IllegalArgumentException("scanPart needs to be instance of " + PhysicalIdScanPartModel::class.java.simpleName)
        }
        if (scanPartModel.documentData !is MrzDataModel) {
            throw IllegalArgumentException("documentData needs to be instance of " + MrzDataModel::class.java.simpleName)
        }
        return NfcScanPart(controller, credential, scanPartModel, scanPartInterface, nfcController)
    }

    /**
     * Check whether the [NfcPlugin] can be active in the context of the provided data.
     *
     * An [NfcPlugin] can only be active if the document data is
     * a [MrzDataModel], the device has an NFC feature, the selected variant's part has NFC enabled,
     * and the certificate model contains the issuing country.
     *
     * @param controller Instance of [Controller].
     * @param scanPartModel Instance of [ScanPartModel].
     */
    override fun isUsable(controller: Controller, scanPartModel: ScanPartModel): Boolean {
        // Devices without the NFC system feature never qualify, whatever the model holds.
        if (scanPartModel !is PhysicalIdScanPartModel ||
            scanPartModel.documentData == null ||
            scanPartModel.documentData !is MrzDataModel ||
            !nfcController.hasNfcFeature(controller.context)
        ) {
            return false
        }

        // A missing issuing country is filled from the selected country. This writes into the
        // model, so later readers see the filled value.
        if (null == scanPartModel.documentData?.issuingCountry) {
            scanPartModel.documentData?.issuingCountry = scanPartModel.selectionModel.country.isoCode
        }

        val issuingCountry = scanPartModel.documentData?.issuingCountry

        // An unknown country, or one absent from the certificate model, yields false even when the
        // part has NFC on.
        return (scanPartModel.selectionModel.variant.getPart(scanPartModel.credentialPart).nfc &&
                null != issuingCountry &&
                controller.dataManager.get(CertificateModel::class.java).containsCountry(issuingCountry))
    }

    @Throws(CertificateException::class)
    override fun preload(controller: Controller) {
        // Skipped on devices without NFC, so this call cannot raise a CertificateException there.
        if (nfcController.hasNfcFeature(controller.context)) {
            StateMachine(controller).start()
        }
    }

    override fun unload() {
        nfcController.stop()
    }
}
