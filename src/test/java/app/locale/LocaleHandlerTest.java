/*
 * Checks the localization handling behind the Flutter engine's flutter/localization channel. It
 * covers what is sent to Dart when the system locales change, how supported locales are matched
 * against the system list, and how locale strings are parsed. The first test goes through the
 * running app via DartSide. The second builds LocaleHandler directly on the application's updated
 * configuration.
 */
package app.locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Configuration;
import android.os.LocaleList;
import app.DartSide;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.systemchannels.LocalizationChannel;
import io.flutter.plugin.common.MethodCall;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocaleHandlerTest {
    @Test
    public void engineSendsLocalesResolvesAndAnswersStringResources() {
        DartSide side = new DartSide();
        // The listener is installed before the configuration change, so it records the setLocale
        // call that the change triggers.
        List<MethodCall> sent = side.received("flutter/localization");
        Configuration config = new Configuration(side.controller.get().getResources().getConfiguration());
        config.setLocales(LocaleList.forLanguageTags("zh-Hant-TW,fr-CA"));
        side.controller.configurationChange(config);

        assertEquals("setLocale", sent.get(0).method);
        // Each locale is flattened into four strings, language, country, script and variant, with
        // empty strings for absent parts; zh-Hant-TW keeps its script.
        assertEquals(List.of("zh", "TW", "Hant", "", "fr", "CA", "", ""), sent.get(0).arguments);
        String[] resolved = side.controller.get().getFlutterEngine()
                .computePlatformResolvedLocale(new String[] {"en", "US", "", "fr", "FR", ""});
        assertArrayEquals(new String[] {"fr", "FR", ""}, resolved);
        assertEquals("BitoPro", side.call("flutter/localization", "Localization.getStringResource",
                Map.of("key", "app_name", "locale", "zh_Hant_TW")));
    }

    @Test
    public void resolutionPrefersTheFirstSystemLocaleThenFallsBack() {
        Configuration config = RuntimeEnvironment.getApplication().getResources().getConfiguration();
        config.setLocales(LocaleList.forLanguageTags("de-AT,en-GB"));
        // The system list is changed before the handler is built.
        RuntimeEnvironment.getApplication().getResources().updateConfiguration(config, null);
        LocaleHandler handler = new LocaleHandler(RuntimeEnvironment.getApplication(), new LocalizationChannel(new DartExecutor()));

        // de-AT, the first system locale, has no exact match, so Germany wins on language over the
        // US entry.
        assertEquals(Locale.GERMANY, handler.resolveLocale(List.of(Locale.US, Locale.GERMANY)));
        // Without German, the second system locale en-GB matches UK exactly, ahead of US.
        assertEquals(Locale.UK, handler.resolveLocale(List.of(Locale.US, Locale.UK)));
        // Neither supported locale shares a language with the system list, so the first supported
        // one is the fallback.
        assertEquals(Locale.FRANCE, handler.resolveLocale(List.of(Locale.FRANCE, Locale.JAPAN)));
        // An empty supported list resolves to null.
        assertNull(handler.resolveLocale(List.of()));
        assertNull(handler.stringResourceHandler.getStringResource("no_such_key", "de"));
    }

    @Test
    public void parsedLocalesKeepScriptAndRegion() {
        Locale hant = LocaleHandler.parseLocale("zh_Hant_TW");
        assertEquals(List.of("zh", "Hant", "TW"), List.of(hant.getLanguage(), hant.getScript(), hant.getCountry()));
        assertEquals(Locale.US, LocaleHandler.parseLocale("en-US"));
        // A trailing separator leaves only the language.
        assertEquals(new Locale("en"), LocaleHandler.parseLocale("en-"));
    }
}
