package com.ixrerex.core.cdn

import java.nio.ByteBuffer
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A feature file fetched from the CDN ([name] is its URL, [type] the feature key). It is kept
 * encrypted (AES-GCM, with a key of its own) until [load] decrypts it.
 */
class CDNEncryptedEntry internal constructor(
    val name: String,
    val type: String,
    val isAssetFile: Boolean,
    private val key: ByteArray,
    private val iv: ByteArray,
    private val encrypted: Future<ByteArray>
) {
    /** Waits up to [timeout] ms for the download, then returns the decrypted file in a direct buffer. */
    fun load(timeout: Long): ByteBuffer {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        val plain = cipher.doFinal(encrypted.get(timeout, TimeUnit.MILLISECONDS))
        return ByteBuffer.allocateDirect(plain.size).put(plain).apply { rewind() }
    }

    override fun toString() = "CDNEncryptedEntry($type, $name)"
}
