/*
 * Returns a locale's language code and makes random UUID strings; neither method keeps any state.
 */
package com.caltanix.sdk.utils;

import java.util.Locale;
import java.util.UUID;

public class DeviceUtils {

    private DeviceUtils() {

    }

    public static String getLanguage(Locale locale) {
        return locale.getLanguage();
    }

    public static String createUuid() {
        return UUID.randomUUID().toString();
    }
}
