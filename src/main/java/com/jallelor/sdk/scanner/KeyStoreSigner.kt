/*
 * Wraps a legacy key store manager as both a key source and a data signer. The manager, its
 * security level and its public key are all resolved once at construction, so later calls just
 * return the cached values or delegate signing.
 */
package com.jallelor.sdk.scanner

import android.content.Context
import com.jallelor.sdk.signing.AssuranceException
import com.jallelor.sdk.contract.DataSigner
import com.jallelor.sdk.contract.KeyStore
import com.jallelor.sdk.crypto.LegacyKeyStoreManager
import com.jallelor.sdk.crypto.PublicKey
import com.jallelor.sdk.crypto.SecurityLevel
import com.jallelor.sdk.encoder.stats.simpleNameOf
import com.jallelor.sdk.logging.IPLog
import com.jallelor.sdk.utils.BaseCoroutineScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal class KeyStoreSigner(private val context: Context, defaultDispatcher: CoroutineDispatcher = Dispatchers.Default): BaseCoroutineScope(defaultDispatcher), KeyStore, DataSigner {
    /**
     * A missing manager is logged and then rethrown, so construction of the signer fails with the
     * original AssuranceException.
     */
    private val legacyKeyStoreManager: LegacyKeyStoreManager = try {
        LegacyKeyStoreManager.getInstance(getContext())
    } catch (e: AssuranceException) {
        e.printStackTrace()
        IPLog.w(simpleNameOf(this), "Key Store Manager unavailable: ${e.localizedMessage}")
        throw e
    }

    /**
     * A null security level is reported as UNSUPPORTED.
     */
    private val keyStoreType = LegacyKeyStoreManager.getSecurityLevel(legacyKeyStoreManager) ?: SecurityLevel.UNSUPPORTED
    private val publicKey: PublicKey = legacyKeyStoreManager.publicKey

    fun getContext() = context

    override fun getSecurityLevel() = keyStoreType

    override fun getPublicKey() = publicKey

    /**
     * Signing is delegated per call, and any failure comes from the manager.
     */
    override fun sign(data: ByteArray): ByteArray = legacyKeyStoreManager.signData(data)
}
