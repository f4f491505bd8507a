package com.jallelor.sdk.result

import com.jallelor.sdk.claim.AssuranceType
import com.jallelor.sdk.core.InternalOptions
import com.jallelor.sdk.scanner.ClientOptions

/** What the client-start packet tells the server about this device and session. */
interface AssuranceSource {
    val sessionOptions: ClientOptions
    val internalOptions: InternalOptions
    val assuranceType: Array<AssuranceType>
    val hardwareKeyAssuranceLevel: Int
    fun getSupportedEncoders(): Array<String>
    fun getPublicKey(): String?
    fun getAssuranceInfo(): String?
    fun getAssuranceFlags(): IntArray
}
