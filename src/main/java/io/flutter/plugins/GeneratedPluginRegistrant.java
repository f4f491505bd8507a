package io.flutter.plugins;

import com.ixrerex.jumiomobilesdk.MobileSdkPlugin;
import es.antonborri.home_widget.HomeWidgetPlugin;
import io.flutter.embedding.engine.FlutterEngine;

/** The app's plugins, registered on the engine as the Flutter tool generates this class. */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new HomeWidgetPlugin());
        flutterEngine.getPlugins().add(new MobileSdkPlugin());
    }
}
