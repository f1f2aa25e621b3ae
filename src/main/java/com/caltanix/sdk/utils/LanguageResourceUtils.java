package com.caltanix.sdk.utils;

import java.util.Locale;

public class LanguageResourceUtils {

    private LanguageResourceUtils() {

    }

    /**
     * The game's language from the locale: zh_CN or zh_TW for Chinese (Taiwan, Hong Kong, Macao
     * and the Hant script read as zh_TW), else the language code.
     */
    public static String getGameLanguageCode() {
        Locale locale = Locale.getDefault();
        if (!"zh".equals(locale.getLanguage())) {
            return locale.getLanguage();
        }
        boolean traditional = "Hant".equals(locale.getScript())
                || "TW".equals(locale.getCountry()) || "HK".equals(locale.getCountry()) || "MO".equals(locale.getCountry());
        return traditional ? "zh_TW" : "zh_CN";
    }
}
