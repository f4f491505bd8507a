package com.ixrerex.sdk.retry

/** Why a scan part asks for a retry: a code and the message to show. */
class IxrerexRetryReason(val code: Int, val message: String) {
    override fun toString() = "IxrerexRetryReason($code, $message)"
}
