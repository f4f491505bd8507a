/*
 * Reads one passport chip and checks it on a worker thread, reporting each step to the
 * subscribers. start launches read, which opens a PassportReader from the factory and collects
 * each data group it reads into a map keyed by group number. That map and the SOD then go to
 * passive authentication, and DG15 goes to active authentication. Steps go out as onUpdate, and
 * one onResult or onError ends the run unless it was cancelled. cancel only sets a flag that
 * readInto and step check, which ends the run without a final call.
 */
package ixrerex.nfc

import android.os.Handler
import android.os.Looper
import com.ixrerex.commons.log.Log
import com.ixrerex.core.model.InvokeOnUiThread
import com.ixrerex.core.model.SubscriberWithUpdate
import net.sf.scuba.tlv.TLVInputStream
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.cms.ContentInfo
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.crypto.digests.SHA1Digest
import org.bouncycastle.crypto.engines.RSAEngine
import org.bouncycastle.crypto.params.RSAKeyParameters
import org.bouncycastle.crypto.signers.ISO9796d2Signer
import org.jmrtd.PassportService
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG12File
import org.jmrtd.lds.icao.DG15File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.SortedMap
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Reads and checks one passport chip on a background thread: BAC, the MRZ (DG1), the additional
 * data (DG11/DG12), passive authentication (data group hashes, the SOD signature by the document
 * signer, the signer against the CSCA certificates), active authentication (DG15) and, when the
 * key allows it, the face image (DG2). Each step goes to the subscribers as a [ReaderStatus].
 */
class PassportAuthenticator(
    private val certificateModel: CertificateModel,
    private val serviceFactory: PassportServiceFactory,
    private val mrzKey: MrzKey
) {
    /**
     * Copy-on-write, so subscribers added or removed from other threads do not disturb a publish
     * loop on the reader thread. addIfAbsent keeps a subscriber from being called twice.
     */
    private val subscribers = CopyOnWriteArrayList<SubscriberWithUpdate<ReaderStatus, ReaderStatus>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Volatile because start sets it and the reader thread clears it in read's finally block.
     */
    @Volatile
    var isRunning = false
        private set

    @Volatile
    private var cancelled = false

    fun subscribe(subscriber: SubscriberWithUpdate<ReaderStatus, ReaderStatus>) {
        subscribers.addIfAbsent(subscriber)
    }

    fun unsubscribe(subscriber: SubscriberWithUpdate<ReaderStatus, ReaderStatus>) {
        subscribers.remove(subscriber)
    }

    /**
     * Clears the flag first so that a cancel from an earlier run does not stop this one.
     */
    fun start() {
        isRunning = true
        cancelled = false
        thread(name = TAG) { read() }
    }

    /**
     * Does not interrupt a chip call in progress. The run stops at the next readInto or step.
     */
    fun cancel() {
        cancelled = true
    }

    private fun read() {
        // Names the step under way, so a failure is logged and reported with the check it happened
        // in.
        var state = CheckType.INIT
        var reader: PassportReader? = null
        try {
            publish("onUpdate", ReaderStatus(CheckType.INIT))

            state = CheckType.BAC_CHECK
            // The reader is assigned before authenticate, so the finally block closes it even when
            // BAC fails.
            reader = serviceFactory.createService(mrzKey)
            reader.authenticate()
            step(ReaderStatus(CheckType.BAC_CHECK, ResultStatus.SUCCESSFUL))

            state = CheckType.READ_LDS
            // Maps data group number to raw file bytes. Every group read lands here and is
            // hash-checked later.
            val files = TreeMap<Int, ByteArray>()
            // DG1 is required; when it is absent, READ_LDS fails with an error.
            val dg1 = DG1File(readInto(reader, files, 1, PassportService.EF_DG1)
                ?.inputStream() ?: throw IOException("the chip holds no DG1"))
            step(ReaderStatus(CheckType.READ_LDS, ResultStatus.SUCCESSFUL, dg1.mrzInfo.toString().replace("\n", "")))

            state = CheckType.ADDITIONAL_DATA
            val passportData = PassportData().apply {
                mrzInfo = dg1.mrzInfo
                personalDetails = readInto(reader, files, 11, PassportService.EF_DG11)
                    ?.let { PersonalDetails(DG11File(it.inputStream())) }
                documentDetails = readInto(reader, files, 12, PassportService.EF_DG12)
                    ?.let { DocumentDetails(DG12File(it.inputStream())) }
            }
            step(ReaderStatus(CheckType.ADDITIONAL_DATA, ResultStatus.SUCCESSFUL, passportData))

            // The face image is read here, so its hash is checked too, and reported last.
            val faceBytes = if (mrzKey.downloadImage) readInto(reader, files, 2, PassportService.EF_DG2) else null
            // DG15 is read before the SOD so that its hash is checked too. When it is null, active
            // authentication reports NOT_AVAILABLE.
            val dg15 = readInto(reader, files, 15, PassportService.EF_DG15)

            state = CheckType.PASSIVE_AUTH_HASH_CHECK
            // The SOD is read directly rather than through readInto, so it is not part of the
            // hashed map.
            passiveAuthentication(reader.readFile(PassportService.EF_SOD), files)

            state = CheckType.ACTIVE_AUTH_CHECK
            step(activeAuthentication(reader, dg15))

            if (mrzKey.downloadImage) {
                state = CheckType.FACE_IMAGE
                step(faceImage(faceBytes))
            }
            // At this point state is the last step run, either ACTIVE_AUTH_CHECK or FACE_IMAGE,
            // and the result names it.
            publish("onResult", ReaderStatus(state, ResultStatus.SUCCESSFUL))
        } catch (e: CancelledException) {
            Log.d(TAG, "cancelled in $state")
        } catch (e: Exception) {
            Log.w(TAG, "reading failed in $state", e)
            // Any other failure, such as BAC or I/O, reaches the subscribers once, carrying its
            // state and the exception.
            publish("onError", ReaderStatus(state, ResultStatus.ERROR, e))
        } finally {
            // Errors on close are only logged, so isRunning is always cleared.
            try {
                reader?.close()
            } catch (e: Exception) {
                Log.printStackTrace(e)
            }
            isRunning = false
        }
    }

    /**
     * Checks the cancel flag before each read. A file the chip lacks gives null and is left out of
     * the map, so it is never hash-checked.
     */
    private fun readInto(reader: PassportReader, files: MutableMap<Int, ByteArray>, dataGroup: Int, fileId: Short): ByteArray? {
        if (cancelled) throw CancelledException()
        return reader.readFile(fileId)?.also { files[dataGroup] = it }
    }

    private fun passiveAuthentication(sodBytes: ByteArray?, files: Map<Int, ByteArray>) {
        // Without an SOD, all three passive checks are reported NOT_AVAILABLE.
        if (sodBytes == null) {
            step(ReaderStatus(CheckType.PASSIVE_AUTH_HASH_CHECK, ResultStatus.NOT_AVAILABLE))
            step(ReaderStatus(CheckType.PASSIVE_AUTH_DSC_CHECK, ResultStatus.NOT_AVAILABLE))
            step(ReaderStatus(CheckType.PASSIVE_AUTH_ROOT_CERT_CHECK, ResultStatus.NOT_AVAILABLE))
            return
        }
        val sod = SODFile(sodBytes.inputStream())

        // Each data group read is hashed and compared with the hash the document signer signed.
        val digest = MessageDigest.getInstance(sod.digestAlgorithm)
        val hashes: SortedMap<Int, ResultStatus> = TreeMap()
        // Only groups actually read are checked. For example, files {1, 11, 15} with SOD hashes
        // for 1 and 15 give {1: SUCCESSFUL, 11: FAILED, 15: SUCCESSFUL}. digest(bytes) resets the
        // digest, so one instance serves every group.
        files.forEach { (dataGroup, bytes) ->
            val signed = sod.dataGroupHashes[dataGroup]
            hashes[dataGroup] = when {
                signed == null -> ResultStatus.FAILED
                MessageDigest.isEqual(signed, digest.digest(bytes)) -> ResultStatus.SUCCESSFUL
                else -> ResultStatus.FAILED
            }
        }
        // A single failed group fails the whole hash check; the per-group map is sent along with
        // the verdict.
        val hashVerdict = if (hashes.containsValue(ResultStatus.FAILED)) ResultStatus.FAILED else ResultStatus.SUCCESSFUL
        step(ReaderStatus(CheckType.PASSIVE_AUTH_HASH_CHECK, hashVerdict, hashes))

        // The SOD is a CMS signed data inside the LDS tag 0x77, signed by the document signer.
        val dsc = sod.docSigningCertificate
        val dscVerdict = try {
            // Skips the outer tag and length so that only the value, the ContentInfo, is parsed.
            val tlv = TLVInputStream(sodBytes.inputStream())
            tlv.readTag()
            tlv.readLength()
            val signedData = CMSSignedData(ContentInfo.getInstance(ASN1Primitive.fromByteArray(tlv.readValue())))
            val verifier = JcaSimpleSignerInfoVerifierBuilder().build(dsc)
            // Every signer must verify with the document signer's certificate. Any exception in
            // parsing or verifying counts as FAILED rather than ending the run.
            if (dsc != null && signedData.signerInfos.signers.all { it.verify(verifier) }) ResultStatus.SUCCESSFUL else ResultStatus.FAILED
        } catch (e: Exception) {
            Log.w(TAG, "document signer check failed", e)
            ResultStatus.FAILED
        }
        step(ReaderStatus(CheckType.PASSIVE_AUTH_DSC_CHECK, dscVerdict, dsc))

        // The document signer must be issued by one of the country's CSCA certificates.
        val csca = certificateModel.getCertificates(mrzKey.countryIso3).firstOrNull { isIssuedBy(dsc, it) }
        step(ReaderStatus(CheckType.PASSIVE_AUTH_ROOT_CERT_CHECK,
            if (csca != null) ResultStatus.SUCCESSFUL else ResultStatus.FAILED, csca))
    }

    /**
     * Requires both a match between the issuer and subject names and a valid signature under the
     * issuer's key. verify throws on failure, hence the catch returning false.
     */
    private fun isIssuedBy(certificate: X509Certificate?, issuer: X509Certificate): Boolean = try {
        certificate != null && certificate.issuerX500Principal == issuer.subjectX500Principal &&
            certificate.verify(issuer.publicKey).let { true }
    } catch (e: Exception) {
        false
    }

    private fun activeAuthentication(reader: PassportReader, dg15: ByteArray?): ReaderStatus {
        if (dg15 == null) {
            return ReaderStatus(CheckType.ACTIVE_AUTH_CHECK, ResultStatus.NOT_AVAILABLE)
        }
        val publicKey = DG15File(dg15.inputStream()).publicKey
        // A fresh random 8-byte challenge on each run, so each response answers a new challenge.
        val challenge = ByteArray(8).also { SecureRandom().nextBytes(it) }
        val response = reader.activeAuthentication(publicKey, challenge)
        // ISO 9796-2 with SHA-1: the chip's signature recovers the challenge.
        val verified = try {
            // A key that is not RSA fails this cast, and the check reports FAILED.
            val rsaKey = publicKey as RSAPublicKey
            // true selects implicit trailer mode; verifySignature checks the chip's response
            // against the challenge fed through update.
            ISO9796d2Signer(RSAEngine(), SHA1Digest(), true).run {
                init(false, RSAKeyParameters(false, rsaKey.modulus, rsaKey.publicExponent))
                update(challenge, 0, challenge.size)
                verifySignature(response)
            }
        } catch (e: Exception) {
            Log.w(TAG, "active authentication check failed", e)
            false
        }
        return ReaderStatus(CheckType.ACTIVE_AUTH_CHECK, if (verified) ResultStatus.SUCCESSFUL else ResultStatus.FAILED)
    }

    private fun faceImage(dg2: ByteArray?): ReaderStatus = try {
        // Takes the first image of the first face. A missing DG2, an empty list or unreadable data
        // reports FAILED instead of failing the run.
        val imageInfo = DG2File((dg2 ?: throw IOException("the chip holds no DG2")).inputStream())
            .faceInfos.first().faceImageInfos.first()
        val bytes = imageInfo.imageInputStream.use { it.readBytes() }
        ReaderStatus(CheckType.FACE_IMAGE, ResultStatus.SUCCESSFUL, Pair(imageInfo.mimeType, bytes))
    } catch (e: Exception) {
        ReaderStatus(CheckType.FACE_IMAGE, ResultStatus.FAILED, e)
    }

    /**
     * Every progress update passes the cancel check first, so a cancelled run publishes nothing
     * more.
     */
    private fun step(status: ReaderStatus) {
        if (cancelled) throw CancelledException()
        publish("onUpdate", status)
    }

    /**
     * Calls [method] on each subscriber; an implementation annotated with [InvokeOnUiThread] is
     * called on the main thread.
     */
    private fun publish(method: String, status: ReaderStatus) {
        for (subscriber in subscribers) {
            val call = {
                when (method) {
                    "onUpdate" -> subscriber.onUpdate(status)
                    "onResult" -> subscriber.onResult(status)
                    else -> subscriber.onError(status)
                }
            }
            // Reflection on the subscriber's public methods decides, for each call, whether the
            // callback with that name and one parameter carries the annotation.
            val onUiThread = subscriber.javaClass.methods.any {
                it.name == method && it.parameterCount == 1 && it.isAnnotationPresent(InvokeOnUiThread::class.java)
            }
            // Posted calls run later on the main thread and may arrive after read has moved on;
            // other calls run in order on the reader thread.
            if (onUiThread) mainHandler.post(call) else call()
        }
    }

    private class CancelledException : RuntimeException()

    private companion object {
        const val TAG = "PassportAuthenticator"
    }
}
