/*
 * Key pair exposing a fixed public key and delegating every sign call to the supplied function.
 */
package com.jallelor.sdk.telemetry

import com.jallelor.sdk.CommonApi
import com.jallelor.sdk.crypto.PublicKey

internal class SignedKeyPair(
    override val publicKey: PublicKey,
    private val signAction: (ByteArray) -> ByteArray,
) : CommonApi.KeyPair {

    override fun sign(data: ByteArray): ByteArray =
        signAction.invoke(data)
}
