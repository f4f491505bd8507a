/*
 * Checks how plugins are found and reported. FixedRegistry fakes a registry from fixed sets, so
 * PluginStatus naming and encoding can be checked with chosen inputs. DefaultPluginRegistry is
 * checked against the plugin classes present at test time. A Controller built for the EU data
 * center must refuse a scan part whose credential does not suit the digital identity plugin.
 */
package ixrerex.core

import com.ixrerex.core.Controller
import com.ixrerex.core.data.ScanMode
import com.ixrerex.core.data.country.Country
import com.ixrerex.core.data.digitaldocument.DigitalDocumentType
import com.ixrerex.core.models.DigitalIdScanPartModel
import com.ixrerex.core.models.DigitalSelectionModel
import com.ixrerex.core.plugins.Plugin
import com.ixrerex.digitalidentity.DigitalIdentityPlugin
import com.ixrerex.sdk.credentials.IxrerexCredential
import com.ixrerex.sdk.enums.IxrerexCredentialPart
import com.ixrerex.sdk.enums.IxrerexDataCenter
import com.ixrerex.sdk.enums.IxrerexScanStep
import com.ixrerex.sdk.enums.IxrerexScanUpdate
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Plugin loading by class name, the plugin status the SDK reports, and the plugin's credential check. */
@RunWith(RobolectricTestRunner::class)
class PluginRegistryTest {

    /**
     * getPlugin always throws, so only the enabled, dependency and name lookups can be used.
     * getPluginNames delegates to PluginStatus, so the naming under test is the real one.
     */
    private class FixedRegistry(val plugins: Set<PluginType>, val dependencies: Set<OptionalDependency>) : PluginRegistry {
        override fun <T : Plugin?> getPlugin(pluginType: PluginType?): T = throw UnsupportedOperationException()
        override fun release() = Unit
        override fun hasDependency(dependency: OptionalDependency?) = dependency in dependencies
        override fun getVersion() = "test"
        override fun isPluginEnabled(pluginType: PluginType?) = pluginType in plugins
        override fun getPluginNames(): List<String> = PluginRegistry.PluginStatus.getAvailablePluginNames(this)
    }

    @Test
    fun statusNamesEnabledPluginsAndEncodesPluginsThenDependencies() {
        val registry = FixedRegistry(setOf(PluginType.EMULATOR, PluginType.BARCODE_NATIVE, PluginType.NFC), setOf(OptionalDependency.DATADOG))
        // EMULATOR is enabled but missing from the names, and BARCODE_NATIVE is reported as
        // BARCODE.
        assertEquals(listOf("BARCODE", "NFC"), registry.pluginNames)
        // The expected string is written as six characters and then five. The first part holds
        // three 1s, matching the three enabled plugins, and the second part holds one 1, matching
        // DATADOG.
        assertEquals("110100" + "01000", PluginRegistry.PluginStatus.encodeStatus(registry))
    }

    @Test
    fun registryLoadsThePluginsThatAreInTheBuild() {
        val registry = DefaultPluginRegistry()
        assertTrue(registry.isPluginEnabled(PluginType.DIGITAL_IDENTITY))
        assertTrue(registry.getPlugin<Plugin>(PluginType.DIGITAL_IDENTITY) is DigitalIdentityPlugin)
        assertFalse(registry.isPluginEnabled(PluginType.EMULATOR))
        // A plugin that is not present throws IllegalStateException rather than returning null.
        try {
            registry.getPlugin<Plugin>(PluginType.EMULATOR)
            fail("a plugin that is not in the build")
        } catch (expected: IllegalStateException) {
        }
        assertTrue(registry.hasDependency(OptionalDependency.BOUNCYCASTLE))
    }

    @Test
    fun digitalIdentityPluginRefusesOtherCredentials() {
        // Points the EU backend at port 1 on localhost, so any call the Controller makes stays
        // local.
        System.setProperty("ixrerex.backend.eu", "https://localhost:1/")
        val controller = Controller(RuntimeEnvironment.getApplication(), "token", IxrerexDataCenter.EU)
        val model = DigitalIdScanPartModel(ScanMode.WEB, DigitalSelectionModel(Country("DEU"), DigitalDocumentType("mdl")))
        val host = object : IxrerexScanPartInterface {
            override fun onScanStep(scanStep: IxrerexScanStep, data: Any?) = Unit
            override fun onUpdate(scanUpdate: IxrerexScanUpdate, data: Any?) = Unit
        }
        try {
            // A credential made only of the DIGITAL part must be refused with
            // IllegalArgumentException.
            controller.getScanPart(PluginType.DIGITAL_IDENTITY, IxrerexCredential(listOf(IxrerexCredentialPart.DIGITAL)), model, host)
            fail("scan part for a credential that is not an ID")
        } catch (expected: IllegalArgumentException) {
            assertTrue(expected.message!!.startsWith("Wrong credential!"))
        }
    }
}
