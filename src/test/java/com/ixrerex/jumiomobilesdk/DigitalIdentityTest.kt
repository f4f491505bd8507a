/*
 * Runs the digital-identity part from Dart through DartSide against a local identity backend. It
 * covers the full flow to a result, failed outcomes and retry, a refused token, cancel while a
 * reply waits, the liveness token call and a failed second init. startAndShowView runs init and
 * startDigitalIdentity, then returns the data of the view step, which holds the page's base URL
 * and HTML. visit acts as the web view: it requests that URL without following redirects and
 * returns the Location header, which consume then takes as the third party's redirect.
 */
package com.ixrerex.jumiomobilesdk

import com.selnenix.bitopronew.MainActivity
import io.flutter.plugin.common.FlutterException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import servers.IdentityServer

/** The digital-identity scan part run from Dart through the app's registered SDK plugin and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class DigitalIdentityTest {
    private lateinit var server: IdentityServer
    private lateinit var dart: DartSide

    @Before
    fun setUp() {
        // The backend accepts only TOKEN, and its URL is set before the activity starts.
        server = IdentityServer(setOf(TOKEN))
        System.setProperty("ixrerex.backend.eu", server.baseUrl())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = DartSide(activity.flutterEngine.dartExecutor)
    }

    @After
    fun tearDown() = server.close()

    private fun startAndShowView(token: String = TOKEN): Map<*, *> {
        dart.call("init", mapOf("token" to token, "dataCenter" to "EU"))
        dart.call("startDigitalIdentity", mapOf("country" to "DEU", "subType" to "mdl"))
        // The part has loaded its page content once the DIGITAL_IDENTITY_VIEW step arrives.
        dart.idleUntil { "DIGITAL_IDENTITY_VIEW" in dart.steps() }
        return dart.lastStep("DIGITAL_IDENTITY_VIEW")["data"] as Map<*, *>
    }

    /** The web view's part: opens the page the scan part built and returns where the third party redirects. */
    private fun visit(url: String): String {
        val connection = URL(url).openConnection() as HttpsURLConnection
        // Redirects are not followed, so the 302 itself can be checked and its Location handed to
        // consume.
        connection.instanceFollowRedirects = false
        assertEquals(302, connection.responseCode)
        return connection.getHeaderField("Location")
    }

    @Test
    fun verifiedDigitalIdFinishesWithTheOutcome() {
        val view = startAndShowView()
        val baseUrl = view["baseUrl"] as String
        // The base URL carries the session token as jwt and the subtype in upper case, along with
        // locale and dark mode.
        assertTrue(baseUrl, baseUrl.endsWith("third-party/verify?jwt=$TOKEN&di-subtype=MDL&locale=en-US&darkmode=false"))
        assertTrue((view["html"] as String).contains("Share your MDL"))
        // a redirect before the third-party step is left for others
        assertEquals(false, dart.call("consume", mapOf("uri" to "ixrerex://ixrerex-di-redirect/done")))

        dart.call("thirdPartyVerificationStarted")
        val redirect = visit(baseUrl)
        // After thirdPartyVerificationStarted, consume accepts the redirect and returns true.
        assertEquals(true, dart.call("consume", mapOf("uri" to redirect)))
        dart.idleUntil { "CAN_FINISH" in dart.steps() }

        // PROCESSING comes between the third-party step and CAN_FINISH, once the redirect is
        // consumed.
        assertEquals(listOf("PREPARE", "STARTED", "DIGITAL_IDENTITY_VIEW", "THIRD_PARTY_VERIFICATION", "PROCESSING", "CAN_FINISH"), dart.steps())
        val result = (dart.call("finish") as Map<*, *>)
        assertEquals("FINISHED", result["session"])
        val model = result["result"] as Map<*, *>
        assertEquals("SUCCESS", model["outcome"])
        assertEquals(true, model["complete"])
    }

    @Test
    fun failedOutcomesAskForRetryWithTheirReasonAndRetryReloads() {
        // the user leaves the third-party page without verifying
        startAndShowView()
        dart.call("thirdPartyVerificationStarted")
        // A bare done redirect with no outcome counts as a cancelled verification.
        dart.call("consume", mapOf("uri" to "ixrerex://ixrerex-di-redirect/done"))
        dart.idleUntil { "RETRY" in dart.steps() }
        val cancelled = dart.lastStep("RETRY")["data"] as Map<*, *>
        assertEquals(2, cancelled["code"])
        assertEquals("The verification was cancelled.", cancelled["message"])
        // no result yet, so the part cannot finish
        try {
            dart.call("finish")
            throw AssertionError("finish without a result")
        } catch (expected: FlutterException) {
        }

        // the retry loads fresh content; a page answered for another document type fails at the third party
        dart.events.clear()
        dart.call("retry", mapOf("code" to 2, "message" to ""))
        dart.idleUntil { "DIGITAL_IDENTITY_VIEW" in dart.steps() }
        val baseUrl = (dart.lastStep("DIGITAL_IDENTITY_VIEW")["data"] as Map<*, *>)["baseUrl"] as String
        dart.call("thirdPartyVerificationStarted")
        // Changing the subtype in the URL gives a page for another document type, whose redirect
        // ends in code 502.
        dart.call("consume", mapOf("uri" to visit(baseUrl.replace("di-subtype=MDL", "di-subtype=EID"))))
        dart.idleUntil { "RETRY" in dart.steps() }
        assertEquals(502, (dart.lastStep("RETRY")["data"] as Map<*, *>)["code"])
    }

    @Test
    fun aWrongTokenIsRefusedByTheBackend() {
        dart.call("init", mapOf("token" to "not-the-token", "dataCenter" to "EU"))
        dart.call("startDigitalIdentity", mapOf("country" to "DEU", "subType" to "mdl"))
        dart.idleUntil { dart.events.any { it["event"] == "error" } }
        val error = dart.events.first { it["event"] == "error" }
        // The error event names the call that failed, and the steps stop at PREPARE.
        assertEquals("DigitalIdentityWebViewCall", error["call"])
        assertTrue(error["message"].toString().contains("invalid token"))
        assertEquals(listOf("PREPARE"), dart.steps())
    }

    @Test
    fun cancelDropsTheRunningCall() {
        dart.call("init", mapOf("token" to TOKEN, "dataCenter" to "EU"))
        dart.call("startDigitalIdentity", mapOf("country" to "DEU", "subType" to "mdl"))
        // the backend has answered, but the answer waits on the main thread
        while (server.requests.isEmpty()) Thread.sleep(10)
        Thread.sleep(300)
        assertEquals("CANCELLED", dart.call("cancel"))
        // Running the looper now processes the dropped reply, and the steps must still stop at
        // PREPARE.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertEquals(listOf("PREPARE"), dart.steps())
    }

    @Test
    fun livenessTokenIsFetchedAndStored() {
        dart.call("init", mapOf("token" to TOKEN, "dataCenter" to "EU"))
        val reply = dart.call("livenessToken") as Map<*, *>
        assertEquals(true, reply["stored"])
        // The stored token is 36 characters long, and the last backend request is the token fetch.
        assertEquals(36, (reply["token"] as String).length)
        assertEquals("POST /", server.requests.last())
    }

    @Test
    fun aFailedInitLeavesNoSession() {
        dart.call("init", mapOf("token" to TOKEN, "dataCenter" to "EU"))
        val failed = runCatching { dart.call("init", mapOf("token" to TOKEN, "dataCenter" to "eu")) }
        // A lower-case data center is refused, and the error code is the exception's class name.
        assertEquals("IllegalArgumentException", (failed.exceptionOrNull() as FlutterException).code)
        // as before any init, there is no session
        val next = runCatching { dart.call("livenessToken") }
        // After the failed init, livenessToken fails the same way it would before any init.
        assertEquals("NullPointerException", (next.exceptionOrNull() as FlutterException).code)
    }

    companion object {
        /**
         * The backend accepts this token, and it also reappears as the jwt parameter of the page
         * URL.
         */
        const val TOKEN = "session-token-1"
    }
}
