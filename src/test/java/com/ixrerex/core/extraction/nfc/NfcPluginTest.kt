/*
 * Exercises the NFC plugin under Robolectric shadows. A CSCA file written to the app's data
 * directory feeds preload, which fills the controller's CertificateModel. isUsable then checks
 * that model along with the device NFC feature, the part's chip flag and the presence of MRZ data.
 * Each test instance gets its own plugin, and setUp rebuilds the controller. Reader mode is
 * checked only after an activity is attached and the main looper has been run forward.
 */
package com.ixrerex.core.extraction.nfc

import android.animation.AnimatorSet
import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.widget.ImageView
import com.ixrerex.core.Controller
import com.ixrerex.core.data.ScanMode
import com.ixrerex.core.data.country.Country
import com.ixrerex.core.data.document.DocumentFormat
import com.ixrerex.core.data.document.DocumentVariant
import com.ixrerex.core.data.document.PhysicalDocumentType
import com.ixrerex.core.environment.Environment
import com.ixrerex.core.models.DocumentDataModel
import com.ixrerex.core.models.MrzDataModel
import com.ixrerex.core.models.PhysicalIdScanPartModel
import com.ixrerex.core.models.PhysicalSelectionModel
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.enums.IxrerexCredentialPart
import com.ixrerex.sdk.enums.IxrerexDataCenter
import com.ixrerex.sdk.enums.IxrerexScanStep
import com.ixrerex.sdk.enums.IxrerexScanUpdate
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import com.ixrerex.sdk.views.IxrerexAnimationView
import ixrerex.core.PluginType
import ixrerex.nfc.CertificateModel
import ixrerex.nfc.NfcPassportAnimator
import ixrerex.nfc.StateMachine
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The NFC plugin's gate (isUsable, preload, unload) and its help animation. */
@RunWith(RobolectricTestRunner::class)
class NfcPluginTest {
    /**
     * Robolectric application whose package manager and NFC adapter the tests change through
     * shadows.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: Controller
    /**
     * Built directly, so the tests call preload, getScanPart and unload themselves.
     */
    private val plugin = NfcPlugin()

    @Before
    fun setUp() {
        // The controller takes its EU backend address from this property, so it is set before the
        // Controller below is built.
        System.setProperty("ixrerex.backend.eu", "https://localhost:1/")
        controller = Controller(app, "token", IxrerexDataCenter.EU)
        // Every test starts with the NFC feature present; the gate test turns it off at its end to
        // show that isUsable checks it.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    }

    /**
     * Makes a self-signed RSA certificate whose subject carries the given two-letter country,
     * PEM-armoured with MIME Base64.
     */
    private fun pem(country: String): String {
        val key = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        val name = X500Name("C=$country,CN=CSCA $country")
        val certificate = JcaX509CertificateConverter().getCertificate(JcaX509v3CertificateBuilder(name, BigInteger.ONE,
            Date(0), Date(4102444800000L), name, key.public).build(JcaContentSignerBuilder("SHA256withRSA").build(key.private)))
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificate.encoded) + "\n-----END CERTIFICATE-----\n"
    }

    /**
     * Builds a passport selection with one NFC part; nfc sets whether that part has a chip, and
     * data defaults to an MrzDataModel with no issuing country, so the fallback to the selected
     * country can be seen.
     */
    private fun model(country: String, nfc: Boolean = true, data: DocumentDataModel? = MrzDataModel()) = PhysicalIdScanPartModel(
        IxrerexCredentialPart.NFC, ScanMode.NFC, DocumentFormat.PAPER,
        PhysicalSelectionModel(Country(country), PhysicalDocumentType.PASSPORT,
            DocumentVariant(DocumentFormat.PAPER, listOf(DocumentVariant.Part(IxrerexCredentialPart.NFC, nfc))))
    ).apply { documentData = data }

    @Test
    fun preloadLoadsTheCscaCertificatesThatTheGateChecks() {
        // Two certificates share one file; the NL and DE subjects are found under NLD and DEU, and
        // the lower-case lookup shows the country match ignores case.
        File(Environment.getDataDirectory(app), StateMachine.CSCA_FILE).writeText(pem("NL") + pem("DE"))
        plugin.preload(controller)
        val certificates = controller.dataManager[CertificateModel::class.java]
        assertEquals(1, certificates.getCertificates("nld").size)
        assertTrue(certificates.containsCountry("DEU"))

        // the issuing country comes from the selection when the MRZ gives none
        val passport = model("NLD")
        // isUsable writes the country into the model as well as answering, which the next
        // assertion reads back.
        assertTrue(plugin.isUsable(controller, passport))
        assertEquals("NLD", passport.documentData!!.issuingCountry)

        // Each of these cases breaks one condition while the other three hold as they did for the
        // passport above.
        assertFalse("no CSCA for the country", plugin.isUsable(controller, model("FRA")))
        assertFalse("the part has no chip", plugin.isUsable(controller, model("NLD", nfc = false)))
        assertFalse("no MRZ data", plugin.isUsable(controller, model("NLD", data = DocumentDataModel())))
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, false)
        assertFalse("no NFC on the device", plugin.isUsable(controller, model("NLD")))
    }

    @Test
    fun unloadStopsTheReaderMode() {
        // The adapter is enabled so the part can turn on reader mode once it has an activity.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        val part = plugin.getScanPart(controller, IxrerexIDCredential(listOf(IxrerexCredentialPart.NFC)), model("NLD"), NoHost)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        (part as com.ixrerex.core.interfaces.ActivityAttacherInterface)
            .setActivityAttacher(com.ixrerex.sdk.views.IxrerexActivityAttacher(activity))
        // The part enters reader mode after a delay, so the main looper is run 300 ms forward
        // before checking.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        assertTrue(shadowOf(NfcAdapter.getDefaultAdapter(app)).isInReaderMode)

        // Calling unload on the plugin, not on the part, ends reader mode here.
        plugin.unload()
        assertFalse(shadowOf(NfcAdapter.getDefaultAdapter(app)).isInReaderMode)
    }

    @Test
    fun helpAnimationLoopsOnItsLayout() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = IxrerexAnimationView(activity)
        val part = plugin.getScanPart(controller, IxrerexIDCredential(listOf(IxrerexCredentialPart.NFC)), model("NLD"), NoHost)
        // Called twice on the same view to show that the second call does not add a second layout.
        part.getHelpAnimation(view)
        part.getHelpAnimation(view)

        assertEquals(1, view.childCount)
        // The animator is kept in the view's tag, which is how a caller reaches it to stop it.
        val animator = view.tag as NfcPassportAnimator
        assertFalse(animator.isDestroyed)
        val phone = view.findViewById<ImageView>(R.id.iv_phone)
        assertTrue(phone!!.drawable != null)
        animator.destroy()
        assertTrue(animator.isDestroyed)
    }

    /**
     * Host that ignores every step and update, for tests that never look at the callbacks.
     */
    private object NoHost : IxrerexScanPartInterface {
        override fun onScanStep(scanStep: IxrerexScanStep, data: Any?) {}

        override fun onUpdate(scanUpdate: IxrerexScanUpdate, data: Any?) {}
    }
}
