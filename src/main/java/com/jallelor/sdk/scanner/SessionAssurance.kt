/*
 * Reports device assurance for a session: the assurance types and sensor flags derived from the
 * available sensors, plus the hardware key's public key and its signature of the session token.
 * The sensor answers read sensorsAvailable again on each call, while the public key bytes and the
 * signature are taken once at construction. The key methods return null when the key store is
 * unsupported, and they log instead of throwing when Base64 encoding fails.
 */
package com.jallelor.sdk.scanner

import android.hardware.Sensor
import com.jallelor.sdk.claim.AssuranceType
import com.jallelor.sdk.codec.EncoderUtils
import com.jallelor.sdk.core.InternalOptions
import com.jallelor.sdk.crypto.SecurityLevel
import com.jallelor.sdk.public_.SessionInfo
import com.jallelor.sdk.encoder.stats.PlatformUtils
import com.jallelor.sdk.encoder.stats.simpleNameOf
import com.jallelor.sdk.signing.AssuranceException
import com.jallelor.sdk.contract.KeyStore
import com.jallelor.sdk.logging.IPLog
import com.jallelor.sdk.result.AssuranceSource
import kotlinx.coroutines.flow.StateFlow

internal class SessionAssurance(
    val token: String,
    override val sessionOptions: ClientOptions,
    private val deviceProfile: SessionInfo,
    private val sensorsAvailable: StateFlow<SensorTypes>,
    private val keyStore: KeyStore,
    override val internalOptions: InternalOptions) : AssuranceSource {

    /**
     * LIVENESS is added only when an accelerometer or linear-acceleration sensor is present.
     */
    override val assuranceType: Array<AssuranceType>
        get() = if (!sensorsAvailable.value.types.contains(Sensor.TYPE_ACCELEROMETER) && !sensorsAvailable.value.types.contains(Sensor.TYPE_LINEAR_ACCELERATION)) {
            arrayOf(AssuranceType.GENUINE_PRESENCE_ASSURANCE)
        } else {
            arrayOf(AssuranceType.GENUINE_PRESENCE_ASSURANCE, AssuranceType.LIVENESS)
        }

    override val hardwareKeyAssuranceLevel: Int
        get() = keyStore.securityLevel.value

    override fun getSupportedEncoders(): Array<String> {
        return EncoderUtils.getSupportedEncodersList(deviceProfile)
    }

    override fun getPublicKey(): String? {
        var publicKey: String? = null
        if (keyStore.securityLevel == SecurityLevel.UNSUPPORTED) {
            return null
        } else if (publicKeyDer != null) {
            try {
                publicKey = PlatformUtils.toBase64(publicKeyDer)
            } catch (e: AssuranceException) {
                e.printStackTrace()
                IPLog.w(simpleNameOf(this), "Failed to add device assurance info:" + e.message)
            }
        }
        return publicKey
    }

    /**
     * Read once here, so later calls do not ask the key store for the key again.
     */
    private val publicKeyDer: ByteArray? = keyStore.publicKey.der

    // The session token signed with the hardware key
    private val signature = keyStore.sign(token.toByteArray(Charsets.UTF_8))

    override fun getAssuranceInfo(): String? {
        var result: String? = null
        if (keyStore.securityLevel == SecurityLevel.UNSUPPORTED) {
            return null
        }
        // Gated on the public key rather than the signature, so with no public key this returns
        // null even though signing already ran.
        if (publicKeyDer != null) {
            try {
                result = PlatformUtils.toBase64(signature)
            } catch (e: AssuranceException) {
                e.printStackTrace()
                IPLog.w(simpleNameOf(this), "Failed to add device assurance info:" + e.message)
            }
        }
        return result
    }

    /**
     * Five 0/1 flags in fixed order: accelerometer, linear acceleration, gyroscope, gravity,
     * rotation vector.
     */
    override fun getAssuranceFlags(): IntArray {
        return intArrayOf(
            if (sensorsAvailable.value.types.contains(Sensor.TYPE_ACCELEROMETER)) 1 else 0,
            if (sensorsAvailable.value.types.contains(Sensor.TYPE_LINEAR_ACCELERATION)) 1 else 0,
            if (sensorsAvailable.value.types.contains(Sensor.TYPE_GYROSCOPE)) 1 else 0,
            if (sensorsAvailable.value.types.contains(Sensor.TYPE_GRAVITY)) 1 else 0,
            if (sensorsAvailable.value.types.contains(Sensor.TYPE_ROTATION_VECTOR)) 1 else 0
        )
    }
}
