/*
 * Checks how the backend's outcome strings become retry codes and messages through fromString and
 * getRetryMessage. It also checks the Uri extension that recognises the redirect host. `message`
 * chains both steps for one outcome string.
 */
package ixrerex.digitalidentity

import android.net.Uri
import com.ixrerex.sdk.retry.IxrerexRetryReasonDigitalIdentity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The backend's failed outcomes mapped to retry codes and messages, and the redirect that ends the third party's page. */
@RunWith(RobolectricTestRunner::class)
class RetryReasonTest {
    /**
     * fromString turns an outcome string into a code, and getRetryMessage turns that code into
     * text from the app's resources.
     */
    private fun message(outcome: String) =
        getRetryMessage(IxrerexRetryReasonDigitalIdentity.fromString(outcome), RuntimeEnvironment.getApplication())

    @Test
    fun outcomesMapToTheirRetryMessages() {
        assertEquals(501, IxrerexRetryReasonDigitalIdentity.fromString("EXPIRED"))
        // Lower-case "expired" must map like "EXPIRED", and an unknown outcome falls back to the
        // generic message.
        assertEquals("The verification has expired. Please try again.", message("expired"))
        assertEquals("The digital ID provider could not verify you. Please try again.", message("THIRD_PARTY_VERIFICATION_ERROR"))
        assertEquals("The service is not available right now. Please try again.", message("SERVICE_ERROR"))
        assertEquals("Something went wrong. Please try again.", message("SOMETHING_NEW"))
        // Code 2 is passed directly, without going through fromString.
        assertEquals("The verification was cancelled.", getRetryMessage(2, RuntimeEnvironment.getApplication()))
    }

    @Test
    fun onlyTheRedirectHostIsADigitalIdRedirect() {
        assertTrue(Uri.parse("https://ixrerex-di-redirect/any/path").isDigitalIdRedirect())
        // Only the host counts: the same text as a path, or with no scheme and host, is not a
        // redirect.
        assertFalse(Uri.parse("ixrerex://other-host/ixrerex-di-redirect").isDigitalIdRedirect())
        assertFalse(Uri.parse("ixrerex-di-redirect").isDigitalIdRedirect())
    }
}
