// Stand-in for the Flutter engine (io.flutter.embedding.engine.FlutterEngine): no Dart VM; it holds the
// in-process messenger and attaches the plugins added to it.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import app.locale.LocaleHandler;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.systemchannels.LocalizationChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.LinkedHashMap;
import java.util.Map;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final Map<Class<?>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final LocaleHandler localizationPlugin;
    private Activity activity;

    private final PluginRegistry registry = new PluginRegistry() {
        @Override
        public void add(FlutterPlugin plugin) {
            // Adding a second plugin of the same class replaces the first without detaching it.
            // The real engine logs a warning and keeps the first.
            plugins.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(pluginBinding);
            if (activity != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(() -> activity);
            }
        }

        @Override
        public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
            return plugins.get(pluginClass);
        }
    };

    public FlutterEngine(Context context) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor);
        localizationPlugin = new LocaleHandler(context, new LocalizationChannel(dartExecutor));
    }

    public LocaleHandler getLocalizationPlugin() {
        return localizationPlugin;
    }

    /**
     * FlutterJNI's part: Dart's supported locales as [language, country, script] triples, resolved
     * against the system locales; the result is one such triple, or null.
     */
    public String[] computePlatformResolvedLocale(String[] strings) {
        List<Locale> supportedLocales = new ArrayList<>();
        for (int i = 0; i + 2 < strings.length; i += 3) {
            supportedLocales.add(new Locale.Builder().setLanguage(strings[i]).setRegion(strings[i + 1])
                    .setScript(strings[i + 2]).build());
        }
        Locale locale = localizationPlugin.resolveLocale(supportedLocales);
        return locale == null ? null : new String[] {locale.getLanguage(), locale.getCountry(), locale.getScript()};
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return registry;
    }

    /** Hands the activity to the ActivityAware plugins (null detaches it). */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        for (FlutterPlugin plugin : plugins.values()) {
            if (plugin instanceof ActivityAware) {
                if (activity != null) {
                    ((ActivityAware) plugin).onAttachedToActivity(() -> activity);
                } else {
                    ((ActivityAware) plugin).onDetachedFromActivity();
                }
            }
        }
    }

    public void destroy() {
        for (FlutterPlugin plugin : plugins.values()) {
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
    }
}
