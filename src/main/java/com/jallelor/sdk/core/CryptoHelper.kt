/*
 * Encrypts with AES/CBC/PKCS5Padding; the IV is the first 16 bytes of sha256Hash over the token's
 * UTF-8 bytes, so the IV depends only on the token.
 */
package com.jallelor.sdk.core

import com.jallelor.sdk.utils.CryptoUtil
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** AES-256/CBC with the IV taken from the token's hash. */
internal object CryptoHelper {
    fun encrypt(data: ByteArray, key: ByteArray, token: String): ByteArray {
        val iv = CryptoUtil.sha256Hash(token.toByteArray(Charsets.UTF_8)).copyOf(16)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // The key must be 16, 24 or 32 bytes long, or init throws.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return cipher.doFinal(data)
    }
}
