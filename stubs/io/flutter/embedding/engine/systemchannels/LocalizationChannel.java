// Stand-in for the Flutter embedding's LocalizationChannel (io.flutter.embedding.engine.systemchannels):
// the "flutter/localization" method channel. sendLocales invokes "setLocale" with [language, country,
// script, variant] per locale; Dart's "Localization.getStringResource" {key, locale} goes to the handler.
package io.flutter.embedding.engine.systemchannels;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocalizationChannel {
    public final MethodChannel channel;
    private LocalizationMessageHandler localizationMessageHandler;

    public LocalizationChannel(BinaryMessenger messenger) {
        // Uses the default standard method codec, whereas Flutter's localization channel is built
        // with the JSON method codec, so its bytes differ from the engine's.
        channel = new MethodChannel(messenger, "flutter/localization");
        channel.setMethodCallHandler((call, result) -> {
            if (localizationMessageHandler == null) {
                result.notImplemented();
            } else if ("Localization.getStringResource".equals(call.method)) {
                String key = call.argument("key");
                String locale = call.argument("locale");
                result.success(localizationMessageHandler.getStringResource(key, locale));
            } else {
                result.notImplemented();
            }
        });
    }

    public void setLocalizationMessageHandler(LocalizationMessageHandler localizationMessageHandler) {
        this.localizationMessageHandler = localizationMessageHandler;
    }

    public void sendLocales(List<Locale> locales) {
        List<String> data = new ArrayList<>();
        for (Locale locale : locales) {
            data.add(locale.getLanguage());
            data.add(locale.getCountry());
            data.add(locale.getScript());
            data.add(locale.getVariant());
        }
        channel.invokeMethod("setLocale", data);
    }

    public interface LocalizationMessageHandler {
        String getStringResource(String key, String locale);
    }
}
