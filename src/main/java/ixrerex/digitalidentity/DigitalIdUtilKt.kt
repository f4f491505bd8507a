package ixrerex.digitalidentity

import android.content.Context
import android.net.Uri

import com.ixrerex.digitalidentity.R

/**
 * Returns true if this URI contains a redirect host determined by an incoming deeplink.
 *
 * @return True if it is a deeplink, false otherwise.
 */
internal fun Uri.isDigitalIdRedirect(): Boolean = hasRedirectHost()

/**
 * Returns the retry message for a retry reason.
 *
 * @param code The retry reason code.
 * @param context A context to access the application resources.
 * @return The retry message for a retry reason.
 */
internal fun getRetryMessage(code: Int, context: Context): String {
    // Code 2 is set for user cancellation in DigitalIdScanPart. Any code not listed gets the
    // unknown message.
    return when (code) {
        2 -> context.getString(R.string.ixrerex_error_case_cancelled)
        501 -> context.getString(R.string.ixrerex_di_retry_expire)
        502 -> context.getString(R.string.ixrerex_di_retry_third_party_verification_error)
        503 -> context.getString(R.string.ixrerex_di_retry_service_error)
        else -> context.getString(R.string.ixrerex_di_retry_unknown)
    }
}

internal fun Uri.hasRedirectHost(): Boolean {
    // Only the host is compared, so scheme and path are ignored. A null host gives false.
    return host == "ixrerex-di-redirect"
}
