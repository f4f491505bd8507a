package ixrerex.nfc

import com.ixrerex.core.Controller
import com.ixrerex.core.environment.Environment
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import java.io.File
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale

/**
 * Loads the CSCA certificates that passive authentication checks document signers against into the
 * [CertificateModel], keyed by the ISO 3166 alpha-3 code of each certificate's country. They are
 * read from [CSCA_FILE] (PEM or DER certificates, one after another) in the SDK's data directory.
 */
class StateMachine(private val controller: Controller) {

    @Throws(CertificateException::class)
    fun start() {
        val file = File(Environment.getDataDirectory(controller.context), CSCA_FILE)
        if (!file.isFile) {
            return
        }
        val certificates = file.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificates(it) }
        val certificateModel = controller.dataManager.get(CertificateModel::class.java)
        certificateModel.clear()
        for (certificate in certificates.filterIsInstance<X509Certificate>()) {
            val country = X500Name.getInstance(certificate.subjectX500Principal.encoded)
                .getRDNs(BCStyle.C).firstOrNull()?.first?.value?.toString() ?: continue
            certificateModel.addCertificate(Locale("", country).isO3Country, certificate)
        }
    }

    companion object {
        const val CSCA_FILE = "csca.pem"
    }
}
