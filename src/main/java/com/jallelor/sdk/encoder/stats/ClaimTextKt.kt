/*
 * Formats a Claim and a StreamingResult as short text; a failure appends the result's message
 * after "Failure".
 */
package com.jallelor.sdk.encoder.stats

import com.jallelor.sdk.claim.Claim
import com.jallelor.sdk.result.StreamingResult

internal fun Claim.toDisplayString() = "Claim: type=$assuranceType assurance=$assurance"

internal fun StreamingResult.toDisplayString() =
    if (isSuccess) "Success" else "Failure $message"
