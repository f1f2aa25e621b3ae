/*
 * Turns a JSON message into an ordered map of text fields, which CGMinorprivacyHelper adds to the
 * age rule url as query parameters.
 */
package com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The fields that select an age rule, e.g. {"country":"DE"}; a message that isn't JSON gives none.
 */
public class CGUserAgeRuleInfo {

    /**
     * Insertion order is kept, so the parameters follow the order that keys() yields.
     */
    private final Map<String, String> fields = new LinkedHashMap<>();

    public static CGUserAgeRuleInfo parseString(String message) {
        CGUserAgeRuleInfo info = new CGUserAgeRuleInfo();
        try {
            JSONObject json = new JSONObject(message);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString renders non-text values as text, e.g. {"min":16} gives "16".
                info.fields.put(key, json.optString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    public Map<String, String> getFields() {
        return fields;
    }
}
