/*
 * Checks that DataDogModel and DeviceRiskModel read server JSON correctly. The sample rate keeps
 * its fraction and falls back to 100 when absent, an unknown sdkType maps to NONE, and a risk
 * model without a token fails with JSONException.
 */
package com.ixrerex.core.models

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The server-fed models read from JSON. */
@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    @Test
    fun dataDogSettingsKeepAFractionalSampleRate() {
        val model = DataDogModel()
        model.fillFromJson(JSONObject("""{"appId":"app-1","clientId":"client-1","sampleRate":12.5}"""))
        assertEquals("app-1", model.appId)
        assertEquals("client-1", model.clientId)
        assertEquals(12.5f, model.sampleRate)
        model.fillFromJson(JSONObject("{}"))
        // Refilling from an empty object resets the rate to 100 instead of keeping 12.5.
        assertEquals(100f, model.sampleRate)
    }

    @Test
    fun deviceRiskReadsItsSdkTypeAndNeedsAToken() {
        val model = DeviceRiskModel.fromString("""{"token":"risk-1","sdkType":"SARDINE"}""")
        assertEquals(DeviceRiskModel.SdkType.SARDINE, model.sdkType)
        assertEquals("risk-1", model.toJson().getString("token"))
        // SdkType.fromJson reads the type back from toJson's output, so the two stay in step.
        assertEquals(DeviceRiskModel.SdkType.SARDINE, DeviceRiskModel.SdkType.fromJson(model.toJson()))
        assertEquals(DeviceRiskModel.SdkType.NONE, DeviceRiskModel.fromString("""{"token":"t","sdkType":"OTHER"}""").sdkType)
        try {
            DeviceRiskModel.fromString("""{"sdkType":"SARDINE"}""")
            // AssertionError is not a JSONException, so it escapes the catch below and fails the
            // test.
            throw AssertionError("model without a token")
        } catch (expected: JSONException) {
        }
    }
}
