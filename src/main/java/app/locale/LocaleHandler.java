/*
 * Connects Android locale settings and string resources to a Flutter localization channel. The
 * constructor registers a handler that looks up a string resource by name, optionally in a locale
 * parsed from a language tag. resolveLocale picks the best supported locale from the device's
 * preferred list, and sendLocales forwards a configuration's locales over the channel.
 */
package app.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import io.flutter.embedding.engine.systemchannels.LocalizationChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocaleHandler {

    private final Context context;
    private final LocalizationChannel localizationChannel;

    /**
     * Returns null when the app package has no string resource with the given name.
     */
    final LocalizationChannel.LocalizationMessageHandler stringResourceHandler = new LocalizationChannel.LocalizationMessageHandler() {
        @Override
        public String getStringResource(String key, String lang) {
            Context targetContext = context;

            // Resolve the string in the requested locale when one is given
            if (lang != null) {
                Locale specifiedLocale = parseLocale(lang);
                // Copies the current configuration so that only the locale differs, leaving the
                // original context unchanged.
                Configuration specifiedConfiguration = new Configuration(context.getResources().getConfiguration());
                specifiedConfiguration.setLocale(specifiedLocale);
                targetContext = context.createConfigurationContext(specifiedConfiguration);
            }

            // getIdentifier returns 0 when no resource matches, which gives the null result below.
            int resId = targetContext.getResources().getIdentifier(key, "string", context.getPackageName());
            if (resId != 0) {
                return targetContext.getResources().getString(resId);
            } else {
                return null;
            }
        }
    };

    public LocaleHandler(Context context, LocalizationChannel localizationChannel) {
        this.context = context;
        this.localizationChannel = localizationChannel;

        // Registering here makes the handler active as soon as the object exists.
        localizationChannel.setLocalizationMessageHandler(stringResourceHandler);
    }

    public static Locale parseLocale(String content) {
        // Example: "zh_Hant_TW" becomes parts [zh, Hant, TW]; "Hant" has four characters, so it is
        // the script and the region is read from index 2, giving TW. For "en-US", index 1 is not
        // four characters, so US becomes the region.
        String[] parts = content.replace('_', '-').split("-", -1);
        String language = parts[0];
        String script = "";
        int pos = 1;
        if (parts.length > 1 && parts[1].length() == 4) {
            script = parts[1];
            pos = 2;
        }
        String region = "";
        // A part that is not 2 or 3 characters long, such as an empty one from a trailing dash,
        // leaves the region empty.
        if (parts.length > pos && parts[pos].length() >= 2 && parts[pos].length() <= 3) {
            region = parts[pos];
        }
        return new Locale.Builder().setLanguage(language).setScript(script).setRegion(region).build();
    }

    public Locale resolveLocale(List<Locale> supportedLocales) {
        // Without candidates there is nothing to fall back to.
        if (supportedLocales == null || supportedLocales.isEmpty()) {
            return null;
        }

        // Each device locale adds three ranges in preference order: the full tag, the bare
        // language, then any region of that language. So en-GB can still match a supported en-US.
        List<Locale.LanguageRange> languageRanges = new ArrayList<>();
        LocaleList locales = context.getResources().getConfiguration().getLocales();
        for (int i = 0, length = locales.size(); i < length; i++) {
            Locale locale = locales.get(i);
            String language = locale.getLanguage();
            if (!locale.getScript().isEmpty()) {
                language += "-" + locale.getScript();
            }
            if (!locale.getCountry().isEmpty()) {
                language += "-" + locale.getCountry();
            }
            languageRanges.add(new Locale.LanguageRange(language));
            languageRanges.add(new Locale.LanguageRange(locale.getLanguage()));
            languageRanges.add(new Locale.LanguageRange(locale.getLanguage() + "-*"));
        }

        Locale locale = Locale.lookup(languageRanges, supportedLocales);
        if (locale != null) {
            return locale;
        }

        // If nothing matches, the first supported locale is the default.
        return supportedLocales.get(0);
    }

    public void sendLocales(Configuration configuration) {
        List<Locale> locales = new ArrayList<>();
        LocaleList localeList = configuration.getLocales();
        for (int i = 0, length = localeList.size(); i < length; i++) {
            locales.add(localeList.get(i));
        }

        localizationChannel.sendLocales(locales);
    }
}
