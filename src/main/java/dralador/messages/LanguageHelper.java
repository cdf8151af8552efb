/*
 * Chooses and applies the app's interface language. detectLanguage returns the saved language
 * preference if there is one. Otherwise it maps the device locale, or the SIM country when the
 * device gives no language, to a supported code, with en-US as the fallback. setLanguage saves a
 * choice, and applyLocale switches the app resources to that code's language part. The three
 * public arrays are parallel, so the same index gives a code, its display name and its flag
 * drawable; an entry must be added or removed in all three at once.
 */
package dralador.messages;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LanguageHelper {

    /**
     * Each code is a language part and usually a country part, joined by a dash; iw has no
     * country. applyLocale uses only the language part, and detectLanguage matches the country
     * part. The array has 46 entries, in the same order as languageNames and languageFlags.
     */
    public static String[] languageCodes = {"en-US", "en-GB", "en-AU", "es-ES", "pt-BR","pt-PT", "fr-FR", "fr-CA", "hi-IN" , "ru-RU", "uk-UA", "ja-JP", "de-DE", "tr-TR",
            "ko-KR", "it-IT", "iw", "nl-NL", "pl-PL", "sv-SE", "nb-NO", "da-DK", "fi-FI", "is-IS", "el-GR", "cs-CZ",
            "id-ID", "hu-HU","ro-RO", "bg-BG", "ar-XA", "vi-VN", "cmn-CN", "yue-HK", "cmn-TW",
            "kn-IN", "ml-IN", "gu-IN", "bn-IN", "fil-PH", "lv-LV", "sr-RS", "th-TH", "ms-MY",
            "sk-SK", "af-ZA"
    };

    public static String[] languageNames = {"English (US)", "English (UK)", "English (AU)", "español",
            "português (BR)","português (PT)", "français (FR)", "français (CA)", "मानक हिन्दी",
           "русский","\u0443\u043a\u0440\u0430\u0457\u0301\u043d\u0441\u044c\u043a\u0430",
            "日本語", "Deutsch", "Türkçe",
            "한국어", "italiano", "עברית", "Nederlands",
            "Polskie", "svenska", "norsk", "Danish",
            "suomi", "íslenska", "Ελληνικά", "čeština",
            "Indonesian", "Magyar", "Română", "български",
            "\u0627\u064e\u0644\u0652\u0639\u064e\u0631\u064e\u0628\u0650\u064a\u064e\u0651\u0629\u064f", "Tiếng", "官话", "Chinese (HK)",
             "Chinese (TW)", "kn-IN", "ml-IN",
            "gu-IN", "bn-IN", "fil-PH",
            "lv-LV", "sr-RS", "th-TH", "ms-MY",
            "sk-SK", "af-ZA"
    };

    /**
     * Index i holds the flag for languageCodes[i]; for example, il at index 16 goes with iw.
     */
    public static int[] languageFlags = {
            R.drawable.us,
            R.drawable.gb,
            R.drawable.au,
            R.drawable.es,
            R.drawable.br,
            R.drawable.pt,
            R.drawable.fr,
            R.drawable.ca,
            R.drawable.in,
            R.drawable.ru,
            R.drawable.ua,
            R.drawable.jp,
            R.drawable.de,
            R.drawable.tr,
            R.drawable.kr,
            R.drawable.it,
            R.drawable.il,
            R.drawable.nl,
            R.drawable.pl,
            R.drawable.se,
            R.drawable.no,
            R.drawable.dk,
            R.drawable.fi,
            R.drawable.is,
            R.drawable.gr,
            R.drawable.cz,
            R.drawable.id,
            R.drawable.hu,
            R.drawable.ro,
            R.drawable.bg,
            R.drawable.ae,
            R.drawable.vn,
            R.drawable.cn,
            R.drawable.hk,
            R.drawable.tw,
            R.drawable.kn,
            R.drawable.ml,
            R.drawable.gu,
            R.drawable.bn,
            R.drawable.ph,
            R.drawable.lv,
            R.drawable.rs,
            R.drawable.th,
            R.drawable.my,
            R.drawable.sk,
            R.drawable.za,
    };

    /**
     * Saves and commits the language only when it differs from the stored preference, but applies
     * it either way, so repeating the same choice still refreshes the resources. Any exception is
     * printed and swallowed, which can leave the locale unapplied.
     */
    public static void setLanguage(String language, Context context) {
        try {
            String currentLanguage = AppUtils.getPreference(context, "language", "");
            if (!currentLanguage.equals(language)) {
                // The language changed: save the new one
                AppUtils.setPreference(context, "language", language);

                LanguageCheck.checkLanguage(language);
                AppUtils.commitPreferences(context);
            } else {
                LanguageCheck.checkLanguage(language);
            }
            applyLocale(language, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns every code whose part before the first dash equals the prefix, ignoring case, in
     * languageCodes order. Example: pt gives pt-BR then pt-PT, while zh gives an empty list, since
     * the Chinese entries start with cmn or yue.
     */
    private static ArrayList<String> findLanguageVariants(String prefix) {
        // The locales whose language matches the prefix
        ArrayList<String> matchingLocales = new ArrayList<>();

        List<String> codes = Arrays.asList(languageCodes);

        // Check each locale against the prefix
        for (String code : codes) {
            String parts[] = code.split("-");
            String lang = parts[0];
            // Does the locale's language match the prefix?
            if (lang.toLowerCase().equals(prefix.toLowerCase())) {
                matchingLocales.add(code); // Add it to the matches
            }
        }

        // Return the matches
        return matchingLocales;
    }



    /**
     * Never returns null. The saved preference comes first, then the device locale, then the SIM
     * country, then en-US.
     */
    public static String detectLanguage(Context context) {
        String savedLanguage = AppUtils.getPreference(context, "language", null);
        if (!TextUtils.isEmpty(savedLanguage)) // A saved language is kept; nothing is detected
            return savedLanguage;

        ArrayList<String> languageList = new ArrayList<>(Arrays.asList(languageCodes));

        String detectedLanguage = null;

        String country = context.getResources().getConfiguration().locale.getCountry();
        String language = context.getResources().getConfiguration().locale.getLanguage();
        ArrayList<String> variants = findLanguageVariants(language);
        if (!TextUtils.isEmpty(language)) {
            // Pick the supported variant of the language for the device's country
            for (String foundVariant: variants)
            {
                // There is no break, so the last variant whose country matches wins. Example: a pt
                // device in BR picks pt-BR; an en device in IE matches nothing, so the next step
                // takes en-US.
                if (foundVariant.toLowerCase().endsWith("-" + country.toLowerCase()))
                    detectedLanguage = foundVariant;
            }

            if (detectedLanguage == null && variants.size() > 0) {
                detectedLanguage = variants.get(0); // no match: take the language's first variant
            }
            // A language that is not supported takes the default below.
            if (detectedLanguage != null)
                return detectedLanguage;
        } else {
            // With no device language, try the SIM card's country
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // An empty ISO code skips the search, and en-US is used.
                String iso = tm.getSimCountryIso();
                if (!TextUtils.isEmpty(iso)) {
                    // The first language whose code contains the SIM's ISO country code
                    for (String possibleLanguage: languageList) {
                        // This is a substring search over the whole code, so the ISO code can also
                        // match a language part; for example, de finds de-DE.
                        if (possibleLanguage.toLowerCase().contains(iso.toLowerCase())) {
                            detectedLanguage = possibleLanguage;
                            break;
                        }
                    }
                }
            }
        }

        if (detectedLanguage == null) {
            detectedLanguage = "en-US"; // default language
        }

        return detectedLanguage;
    }

    /**
     * updateConfiguration is deprecated, hence the suppression, and it changes the resources of
     * the given context.
     */
    @SuppressWarnings("deprecation")
    public static void applyLocale(String fullcode, Context context) {
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());

        String shortCode = fullcode.split("-")[0].toLowerCase(); // The language code (for example "en" or "fil")
        // Maps il to iw; codes are split at the first dash, so pt-BR and pt-PT both become pt and
        // cmn-TW becomes cmn.
        if (shortCode.toLowerCase().equals("il")) {
            shortCode = "iw";
        }
        // The country is dropped, so only the language selects resources. Layout direction follows
        // the locale, which turns layouts right-to-left for such languages.
        Locale locale = new Locale(shortCode);
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);

        resources.updateConfiguration(configuration, null);
    }
}
