package com.ixrerex.core.cdn

import com.ixrerex.commons.PersistWith
import com.ixrerex.core.model.StaticModel
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.OkHttpClient
import okhttp3.Request

/** The feature files (models) of the session, fetched from the CDN by feature key. */
@PersistWith("CDNFeatureModel")
class CDNFeatureModel : StaticModel {
    private val entries = ConcurrentHashMap<String, CDNEncryptedEntry>()
    private val client = OkHttpClient()
    private val executor = Executors.newCachedThreadPool { Thread(it, "CDNFeatureModel").apply { isDaemon = true } }

    fun has(key: String): Boolean = entries.containsKey(key)

    operator fun get(key: String): CDNEncryptedEntry? = entries[key]

    /** Starts fetching the file of [key] from [cdn] (a base URL), unless it is already there. */
    fun load(key: String, cdn: String) {
        if (has(key) || cdn.isEmpty()) return
        val url = cdn.trimEnd('/') + "/" + key
        val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val download = executor.submit<ByteArray> {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("CDN answered ${response.code} for $url")
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(secret, "AES"), GCMParameterSpec(128, iv))
                cipher.doFinal(response.body.bytes())
            }
        }
        entries[key] = CDNEncryptedEntry(url, key, false, secret, iv, download)
    }

    /** Forgets the file of [key], e.g. after it failed to load, so that it is fetched again. */
    fun clean(key: String) {
        entries.remove(key)
    }
}
