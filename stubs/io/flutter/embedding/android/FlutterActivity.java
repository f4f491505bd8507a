// Stand-in for the Flutter embedding's FlutterActivity (io.flutter.embedding.android): no Flutter view;
// it creates the engine stand-in, lets the app's plugin registrant add the plugins, and hands them the
// activity, as the real activity does.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        flutterEngine.attachToActivity(this);
        flutterEngine.getLocalizationPlugin().sendLocales(getResources().getConfiguration());
    }

    /** The Flutter view sends the new locales on each configuration change. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        flutterEngine.getLocalizationPlugin().sendLocales(newConfig);
    }

    @Override
    protected void onDestroy() {
        flutterEngine.attachToActivity(null);
        flutterEngine.destroy();
        super.onDestroy();
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** Registers the app's generated plugins, found by name as the Flutter tool generates them. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getDeclaredMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (ReflectiveOperationException e) {
            Log.w("FlutterActivity", "No plugins registered", e);
        }
    }
}
