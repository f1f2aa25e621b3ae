/*
 * Keeps the settings object as static state and reads endpoint and environment strings from it by
 * key. Before init, and for any absent key, each getter returns an empty string, which CGRum reads
 * as no endpoint.
 */
package com.caltanix.sdk.utils;

import org.json.JSONObject;

/**
 * Endpoints and environment from the settings handed to CGSDK.initialize.
 */
public class RuntimeConstantsUtils {

    private static JSONObject config = new JSONObject();

    private RuntimeConstantsUtils() {

    }

    public static void init(JSONObject settings) {
        // The object itself is kept, so later changes to it show up in the getters.
        config = settings;
    }

    public static String getPassportClientEndpoint() {
        return config.optString("passport_client_endpoint");
    }

    public static String getChinaPassportClientEndpoint() {
        return config.optString("china_passport_client_endpoint");
    }

    public static String getEnvironment() {
        return config.optString("environment");
    }

    public static String getRumEndpoint() {
        return config.optString("rum_endpoint");
    }
}
