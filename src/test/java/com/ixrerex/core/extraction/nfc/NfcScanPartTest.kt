/*
 * Drives a full passport chip read through the controller. setUp generates a CSCA, writes it as
 * the CSCA file and points the controller at a local IdentityServer. Each test then builds a scan
 * part, attaches an activity and taps a PassportChip signed by that CSCA. Callbacks land in the
 * steps and updates lists, which idleUntil polls while running the main looper until the expected
 * step arrives. Results are read back from the model's MrzDataModel, the stored face file and the
 * server's uploads. tearDown withdraws the presented chip and releases the controller and the
 * server.
 */
package com.ixrerex.core.extraction.nfc

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Looper
import com.ixrerex.core.Controller
import com.ixrerex.core.data.ScanMode
import com.ixrerex.core.data.country.Country
import com.ixrerex.core.data.document.DocumentFormat
import com.ixrerex.core.data.document.DocumentVariant
import com.ixrerex.core.data.document.PhysicalDocumentType
import com.ixrerex.core.enums.EMRTDStatus
import com.ixrerex.core.environment.Environment
import com.ixrerex.core.interfaces.ActivityAttacherInterface
import com.ixrerex.core.models.MrzDataModel
import com.ixrerex.core.models.PhysicalIdScanPartModel
import com.ixrerex.core.models.PhysicalSelectionModel
import com.ixrerex.core.models.SettingsModel
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.enums.IxrerexCredentialPart
import com.ixrerex.sdk.enums.IxrerexDataCenter
import com.ixrerex.sdk.enums.IxrerexScanStep
import com.ixrerex.sdk.enums.IxrerexScanUpdate
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import com.ixrerex.sdk.retry.IxrerexRetryReason
import com.ixrerex.sdk.views.IxrerexActivityAttacher
import device.passport.PassportChip
import ixrerex.core.PluginType
import ixrerex.nfc.CertificateModel
import ixrerex.nfc.StateMachine
import java.io.File
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Base64
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.jmrtd.PassportService
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowLog
import servers.IdentityServer

/** The passport chip read through the NFC plugin, its scan part and controller, against the chip stand-in. */
@RunWith(RobolectricTestRunner::class)
class NfcScanPartTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: IdentityServer
    private lateinit var controller: Controller
    private lateinit var csca: X509Certificate
    private lateinit var cscaKey: KeyPair
    /**
     * Copy-on-write lists, so idleUntil and the assertions can iterate over them while callbacks
     * keep appending.
     */
    private val steps = CopyOnWriteArrayList<Pair<IxrerexScanStep, Any?>>()
    private val updates = CopyOnWriteArrayList<Pair<IxrerexScanUpdate, Any?>>()
    private val host = object : IxrerexScanPartInterface {
        override fun onScanStep(scanStep: IxrerexScanStep, data: Any?) {
            steps.add(scanStep to data)
        }

        override fun onUpdate(scanUpdate: IxrerexScanUpdate, data: Any?) {
            updates.add(scanUpdate to data)
        }
    }

    @Before
    fun setUp() {
        server = IdentityServer(setOf(TOKEN))
        // The controller takes its EU backend from this property, so its uploads reach this
        // server; the property has to be set before the Controller below is built.
        System.setProperty("ixrerex.backend.eu", server.baseUrl())
        controller = Controller(app, TOKEN, IxrerexDataCenter.EU)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        // issue signs the chip with this key, so the chip's document signer chains to the one CSCA
        // written below.
        cscaKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("C=NL,CN=Test CSCA")
        csca = JcaX509CertificateConverter().getCertificate(JcaX509v3CertificateBuilder(name, BigInteger.ONE,
            Date(0), Date(4102444800000L), name, cscaKey.public).build(JcaContentSignerBuilder("SHA256withRSA").build(cscaKey.private)))
        val pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(csca.encoded) + "\n-----END CERTIFICATE-----\n"
        // The CSCA file holds only this certificate; the forgery test later replaces the loaded
        // store, not this file.
        File(Environment.getDataDirectory(app), StateMachine.CSCA_FILE).writeText(pem)
    }

    @After
    fun tearDown() {
        // The presented chip is held by PassportChip itself rather than by this test instance, so
        // it is withdrawn here before the next test runs.
        PassportChip.present(null)
        controller.release()
        server.close()
    }

    /**
     * Issues a fresh chip for MRZ and FACE, signed with cscaKey, so its signature and root checks
     * pass unless a test alters the chip.
     */
    private fun issue(): PassportChip = PassportChip.issue(MRZ, "19650310", "Amsterdam", "Burgemeester van Amsterdam",
        "20140115", FACE, csca, cscaKey.private)

    /**
     * idNumber, dob and expiryDate make up the BAC key; the defaults match MRZ, and a different
     * idNumber makes BAC fail.
     */
    private fun model(idNumber: String = "SPECI2014", nfc: Boolean = true) = PhysicalIdScanPartModel(
        IxrerexCredentialPart.NFC, ScanMode.NFC, DocumentFormat.PAPER,
        PhysicalSelectionModel(Country("NLD"), PhysicalDocumentType.PASSPORT,
            DocumentVariant(DocumentFormat.PAPER, listOf(DocumentVariant.Part(IxrerexCredentialPart.NFC, nfc))))
    ).apply {
        documentData = MrzDataModel().apply {
            this.idNumber = idNumber
            // the MRZ key's dates are the device's local days
            dob = SimpleDateFormat("yyyy-MM-dd").parse("1965-03-10")
            expiryDate = SimpleDateFormat("yyyy-MM-dd").parse("2024-01-15")
        }
    }

    /** Starts the part as the host does: start, then the activity it asks for. */
    private fun start(model: PhysicalIdScanPartModel): ScanPart<*> {
        val part = controller.getScanPart(PluginType.NFC, IxrerexIDCredential(listOf(IxrerexCredentialPart.NFC)), model, host)
        // start runs before the activity is attached, and the part asks for that activity through
        // the ATTACH_ACTIVITY step.
        part.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        (part as ActivityAttacherInterface).setActivityAttacher(IxrerexActivityAttacher(activity))
        // reader mode is switched on after 250 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        return part
    }

    private fun tap(chip: PassportChip?) {
        // The chip is presented before the tag is dispatched, so the read that the tag starts can
        // find it; present(null), as in tearDown, withdraws it.
        PassportChip.present(chip)
        val tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(3), arrayOf(Bundle()), 0L)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(tag)
    }

    /**
     * Runs the main looper in 10 ms steps until the condition holds, so work posted to it gets
     * delivered; after 30 seconds it fails and names the steps and updates seen so far.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; steps $steps, updates $updates" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun readsThePassportChipChecksItAndUploadsTheFace() {
        val model = model()
        start(model)
        tap(issue())
        idleUntil { steps.any { it.first == IxrerexScanStep.CAN_FINISH } }

        // A clean read has exactly these three steps, with no RETRY among them.
        assertEquals(listOf(IxrerexScanStep.ATTACH_ACTIVITY, IxrerexScanStep.STARTED, IxrerexScanStep.CAN_FINISH), steps.map { it.first })
        assertEquals(IxrerexScanUpdate.NFC_EXTRACTION_STARTED, updates.first().first)
        assertEquals(IxrerexScanUpdate.NFC_EXTRACTION_FINISHED, updates.last().first)
        // BAC, DG1, DG11/12, hashes, signer, CSCA, active authentication, face: 12 % a step
        assertEquals(listOf(12, 24, 36, 48, 60, 72, 84, 96),
            updates.filter { it.first == IxrerexScanUpdate.NFC_EXTRACTION_PROGRESS }.map { it.second })

        val data = model.documentData as MrzDataModel
        assertEquals(EMRTDStatus.VERIFIED, data.eMRTDStatus)
        // Place of birth and issue date come from the chip; issuingDate equals UTC midnight as
        // built by day.
        assertEquals("Amsterdam", data.placeOfBirth)
        assertEquals(day("2014-01-15"), data.issuingDate)
        assertTrue(data.isMrtdComplete)
        val mrtd = data.mrtdData!!
        assertEquals(MRZ.substringBefore('\n'), mrtd.mrzData.mrzLine1)
        assertEquals("WILLEKE LOUISE", mrtd.getMrzFirstName())
        assertEquals("NLD", mrtd.getMrzIssuingCountry())
        // SUCCESSFUL is 0 for BAC, signer, CSCA and active authentication, and for each data group hash
        assertEquals(listOf(0, 0, 0, 0), listOf(mrtd.getBacCheckResult(), mrtd.getDscCheckResult(), mrtd.getRootCertCheck(), mrtd.getActiveAuthResult()))
        // Five data groups are hashed on this chip, each keyed by its group number as text.
        assertEquals(mapOf("1" to 0, "11" to 0, "12" to 0, "15" to 0, "2" to 0), mrtd.getHtCheckResults())

        // the face is kept encrypted with the session key, and that file is what is uploaded
        assertEquals("image/jpeg", model.fileData.mimeType)
        assertEquals("JPG", model.fileData.fileType)
        val stored = File(model.fileData.path!!).readBytes()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The stored file is a 12-byte GCM nonce followed by the ciphertext and a 128-bit tag; for
        // the 7-byte FACE that is 12 + 7 + 16 = 35 bytes.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(controller.authorizationModel.sessionKey.key, "AES"), GCMParameterSpec(128, stored, 0, 12))
        assertArrayEquals(FACE, cipher.doFinal(stored, 12, stored.size - 12))
        // What is uploaded for the NFC part is the encrypted file byte for byte, not the plain
        // image.
        assertArrayEquals(stored, server.uploads["NFC"])
        // the holder's document number, birth date and names stay out of the device log
        assertFalse(ShadowLog.getLogs().any { log -> listOf("SPECI2014", "650310", "WILLEKE").any { it in log.msg.orEmpty() } })
    }

    @Test
    fun aForgedDataGroupOrAnUnknownSignerDeniesTheDocument() {
        val chip = issue()
        // Changing DG11's last byte leaves the file readable, but its hash no longer matches the
        // signed one; the hash for 11 fails while the root check below still passes.
        chip.files[PassportService.EF_DG11] = chip.files[PassportService.EF_DG11]!!.copyOf().also { it[it.size - 1] = 'X'.code.toByte() }
        val model = model()
        start(model)
        tap(chip)
        idleUntil { steps.any { it.first == IxrerexScanStep.CAN_FINISH } }
        val data = model.documentData as MrzDataModel
        assertEquals(EMRTDStatus.DENIED, data.eMRTDStatus)
        // FAILED is 1
        assertEquals(1, data.mrtdData!!.getHtCheckResults()!!["11"])
        assertEquals(0, data.mrtdData!!.getRootCertCheck())

        // a document signed under another country's CSCA passes its own signature but not the root check
        controller.dataManager[CertificateModel::class.java].clear()
        controller.dataManager[CertificateModel::class.java].addCertificate("NLD", otherCsca())
        steps.clear()
        val second = model()
        (controller.pluginRegistry.getPlugin<NfcPlugin>(PluginType.NFC))
            .getScanPart(controller, IxrerexIDCredential(listOf(IxrerexCredentialPart.NFC)), second, host).also {
                it.start()
                (it as ActivityAttacherInterface).setActivityAttacher(IxrerexActivityAttacher(Robolectric.buildActivity(Activity::class.java).setup().get()))
            }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // The chip is fresh and unaltered, so the CSCA store is the only thing changed from a
        // clean read.
        tap(issue())
        idleUntil { steps.any { it.first == IxrerexScanStep.CAN_FINISH } }
        val secondData = second.documentData as MrzDataModel
        assertEquals(0, secondData.mrtdData!!.getDscCheckResult())
        assertEquals(1, secondData.mrtdData!!.getRootCertCheck())
        assertEquals(EMRTDStatus.DENIED, secondData.eMRTDStatus)
    }

    private fun otherCsca(): X509Certificate {
        val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("C=NL,CN=Test CSCA")
        return JcaX509CertificateConverter().getCertificate(JcaX509v3CertificateBuilder(name, BigInteger.TEN,
            Date(0), Date(4102444800000L), name, key.public).build(JcaContentSignerBuilder("SHA256withRSA").build(key.private)))
    }

    @Test
    fun aWrongMrzKeyAsksForRetryAndGivesUpDeniedWhenNfcIsOptional() {
        // With one retry allowed, the first failed BAC asks for a retry and the second failure
        // ends the part.
        controller.dataManager[SettingsModel::class.java].nfcRetries = 1
        val model = model(idNumber = "SPECI2015")
        val part = start(model)
        tap(issue())
        idleUntil { steps.any { it.first == IxrerexScanStep.RETRY } }
        // The reason arrives as the data of the RETRY step; a wrong BAC key reports 302 here.
        val reason = steps.last().second as IxrerexRetryReason
        assertEquals(302, reason.code)
        assertEquals(EMRTDStatus.DENIED, (model.documentData as MrzDataModel).eMRTDStatus)

        // the retries are used up: the part gives up, reports the end and uploads what it has
        part.retry(reason)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        tap(issue())
        idleUntil { steps.any { it.first == IxrerexScanStep.CAN_FINISH } }
        assertEquals(IxrerexScanUpdate.NFC_EXTRACTION_FINISHED, updates.last().first)
        assertFalse((model.documentData as MrzDataModel).isMrtdComplete)
        assertEquals(EMRTDStatus.DENIED, (model.documentData as MrzDataModel).eMRTDStatus)
    }

    @Test
    fun nfcOffAndALostTagAskForTheirRetries() {
        // With the adapter off, start reports the retry straight away, so the steps are read
        // without idling the looper.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false)
        val model = model()
        val part = start(model)
        assertEquals(301, (steps.last().second as IxrerexRetryReason).code)

        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        // retry restarts the part synchronously, as the STARTED step that follows shows.
        part.retry(steps.last().second as IxrerexRetryReason)
        assertEquals(IxrerexScanStep.STARTED, steps.last().first)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // the chip answers BAC, then the connection breaks before the MRZ is read
        val chip = issue()
        // Without DG1 the chip completes BAC but cannot serve the MRZ file, and the part reports
        // that as 303.
        chip.files.remove(PassportService.EF_DG1)
        tap(chip)
        idleUntil { steps.last().first == IxrerexScanStep.RETRY }
        assertEquals(303, (steps.last().second as IxrerexRetryReason).code)
        // A read that fails after BAC leaves the status NOT_PERFORMED, unlike the DENIED status a
        // wrong key gives.
        assertEquals(EMRTDStatus.NOT_PERFORMED, (model.documentData as MrzDataModel).eMRTDStatus)
    }

    private companion object {
        /**
         * The one token the IdentityServer accepts; the Controller is built with it so its
         * requests are let through.
         */
        const val TOKEN = "nfc-session-token"
        /**
         * Two MRZ lines joined by a newline; the first is compared with mrzLine1, and the second
         * holds the document number, birth date and expiry that model repeats.
         */
        const val MRZ = "P<NLDDE<BRUIJN<<WILLEKE<LOUISE<<<<<<<<<<<<<<\nSPECI20142NLD6503101F2401151999999990<<<<<82"
        val FACE = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0x10, 0x20, 0x30, 0xFF.toByte(), 0xD9.toByte())

        /**
         * Parses in UTC, unlike the local-time dates in model, and issuingDate matches this form.
         */
        fun day(text: String): Date = SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(text)!!
    }
}
