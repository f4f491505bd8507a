/*
 * Hashes every payload passed to encryptData and keeps the digests in call order. When the master
 * key is requested, the token and all digests collected so far, including the current one, are
 * aggregated, hashed again and used as the key to encrypt the payload. Otherwise the payload is
 * returned unchanged.
 */
package com.jallelor.sdk.session

import com.jallelor.sdk.core.CryptoHelper
import com.jallelor.sdk.core.exception.JalleLorException
import com.jallelor.sdk.encoder.KeyPartAggregator
import com.jallelor.sdk.json.CipherException
import com.jallelor.sdk.utils.CryptoUtil
import java.nio.charset.StandardCharsets

internal class CipherKeyAggregator {
    private val keyParts = mutableListOf<ByteArray>()
    var counter: Long = 0

    @Throws(JalleLorException::class, CipherException::class)
    fun encryptData(data: ByteArray, useMasterKey: Boolean, token: String): ByteArray {

        // The digest is recorded before the branch, so unencrypted calls still change the keys of
        // later encrypted calls.
        keyParts.add(sha256(data))

        return if (useMasterKey) {
            // Aggregate the collected key parts with the token into the cipher key
            val cipherKeyParts =
                KeyPartAggregator.aggregate(token.toByteArray(StandardCharsets.UTF_8), keyParts)

            CryptoHelper.encrypt(data, sha256(cipherKeyParts), token)
        } else {
            data
        }
    }

    @Throws(CipherException::class)
    private fun sha256(input: ByteArray): ByteArray {

        return try {
            CryptoUtil.sha256Hash(input)
        } catch (ex: Exception) {
            // Hash failures surface as CipherException, matching the declared throws.
            throw CipherException(ex)
        }
    }
}
