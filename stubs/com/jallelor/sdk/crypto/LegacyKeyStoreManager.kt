// Stand-in for the SDK's Android key store manager: the Android key store is a device service that
// Robolectric lacks, so the device key is an EC P-256 key pair held in memory for the process. It
// signs with SHA256withECDSA like a hardware-backed key would.
package com.jallelor.sdk.crypto

import android.content.Context
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec

class LegacyKeyStoreManager private constructor() {
    private val keyPair: KeyPair = KeyPairGenerator.getInstance("EC").run {
        initialize(ECGenParameterSpec("secp256r1"))
        generateKeyPair()
    }

    val publicKey: PublicKey get() = PublicKey(keyPair.public.encoded)

    fun signData(data: ByteArray): ByteArray = Signature.getInstance("SHA256withECDSA").run {
        initSign(keyPair.private)
        update(data)
        sign()
    }

    companion object {
        private val instance by lazy { LegacyKeyStoreManager() }

        @JvmStatic
        fun getInstance(context: Context): LegacyKeyStoreManager = instance

        /** An in-memory key is a software key. */
        @JvmStatic
        fun getSecurityLevel(manager: LegacyKeyStoreManager): SecurityLevel? = SecurityLevel.SOFTWARE
    }
}
