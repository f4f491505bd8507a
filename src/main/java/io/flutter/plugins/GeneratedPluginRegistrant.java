/*
 * Registers the app's Flutter plugins on one engine. registerWith adds a new instance of each
 * plugin class to the engine's plugin registry, which attaches each plugin to that engine. The
 * class keeps no state of its own, so each engine calls it once after the engine is created.
 */
package io.flutter.plugins;

import app.wallet.NfcWalletPlugin;
import com.amazonaws.amplify.amplify_secure_storage.AmplifySecureStoragePlugin;
import com.ixrerex.jumiomobilesdk.MobileSdkPlugin;
import es.antonborri.home_widget.HomeWidgetPlugin;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.camera.CameraPlugin;
import nfc.pigeon.NfcManagerPlugin;

/** The app's plugins, registered on the engine as the Flutter tool generates this class. */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new HomeWidgetPlugin());
        flutterEngine.getPlugins().add(new NfcWalletPlugin());
        flutterEngine.getPlugins().add(new CameraPlugin());
        flutterEngine.getPlugins().add(new AmplifySecureStoragePlugin());
        flutterEngine.getPlugins().add(new NfcManagerPlugin());
        flutterEngine.getPlugins().add(new MobileSdkPlugin());
    }
}
