/*
 * Groups X509 certificates into per-country lists, with every method lowercasing the country code
 * in the English locale so "DEU" and "deu" hit one entry. The map and its lists are concurrent
 * collections, so adding and reading from several threads is supported.
 */
package ixrerex.nfc

import com.ixrerex.commons.PersistWith
import com.ixrerex.core.model.StaticModel
import com.ixrerex.core.util.concurrentMutableListOf
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

@PersistWith("CertificateModel")
class CertificateModel : StaticModel {
    val certificatesByCountry = ConcurrentHashMap<String, MutableList<X509Certificate>>()
    fun addCertificate(countryIso3: String, certificate: X509Certificate) {
        val key = countryIso3.lowercase(Locale.ENGLISH)
        if (!certificatesByCountry.containsKey(key)) {
            // putIfAbsent keeps whichever list was stored first if two callers race past the
            // containsKey check, so no added certificate lands in a discarded list; duplicate
            // certificates are appended again.
            certificatesByCountry.putIfAbsent(key, concurrentMutableListOf())
        }

        certificatesByCountry[key]?.add(certificate)
    }

    fun getCertificates(countryIso3: String): List<X509Certificate> =
        certificatesByCountry[countryIso3.lowercase(Locale.ENGLISH)] ?: emptyList()

    fun isEmpty(): Boolean = certificatesByCountry.isEmpty()
    fun containsCountry(countryIso3: String): Boolean = certificatesByCountry.containsKey(countryIso3.lowercase(Locale.ENGLISH))
    fun clear() {
        certificatesByCountry.clear()
    }

}
