/*
 * Replaces a language macro in a URL with a locale code. It picks, from the codes the macro lists,
 * the one matching the chosen language setting, and falls back to en.
 */
package com.melrinex.dolarcolombia;

import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtil {

    private static final String[] supportedLocales = {"es", "en"};

    public static String replaceLangMacros(String url, int langId) {

        String mqlLocale = getMqlLocale(langId);

        String langMacro = null;

        // The macro is [lang followed by letters, colons or pipes and a closing bracket; only the
        // first match supplies the list of codes.
        Pattern p = Pattern.compile("\\[lang[:|a-zA-Z]*\\]");
        Matcher m = p.matcher(url);

        if (m.find()) {
            langMacro = m.group();
        }

        if (TextUtils.isEmpty(langMacro)) return url;
        // Example: for [lang:es|en] with langId 1 the list is es and en, and es matches. A bare
        // [lang] leaves "[lang" as the only entry, which never matches, so en is used.
        String locales = langMacro.replace("[lang:", "").replace("]", "");
        String[] macroLocales = locales.split("\\|");

        String locale = "en";
        for (String possibleLocale : macroLocales) {
            if (mqlLocale.equals(possibleLocale)) {
                locale = possibleLocale;
                break;
            }
        }

        // Every macro in the URL gets the same locale, even if a later one lists other codes.
        return url.replaceAll("\\[lang[:|a-zA-Z]*\\]", locale);

    }

    /**
     * 0 uses the device language if it is es or en; 1 gives es, 2 gives en, and any other id or
     * device language gives en.
     */
    private static String getMqlLocale(int langId) {

        if (langId == 0) {

            // Auto
            Locale l = Locale.getDefault();
            if (l == null) return "en";

            String locale = l.getLanguage();
            for (int i = 0; i < supportedLocales.length; i++) {
                if (supportedLocales[i].equals(locale)) {
                    return supportedLocales[i];
                }
            }

            return "en";

        } else if (langId == 1) {
            // es
            return "es";

        } else if (langId == 2) {
            // en
            return "en";

        }

        return "en";
    }
}
