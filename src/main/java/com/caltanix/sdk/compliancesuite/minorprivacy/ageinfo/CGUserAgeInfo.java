package com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo;

import org.json.JSONObject;

/**
 * The age the game reports, as Unity sends it, e.g. {"age":16}. The value is kept as given; the
 * passport judges it.
 */
public class CGUserAgeInfo {

    private final String age;

    private CGUserAgeInfo(String age) {
        this.age = age;
    }

    /**
     * A message that isn't JSON or has no age gives an empty age.
     */
    public static CGUserAgeInfo fromMessage(String message) {
        try {
            return new CGUserAgeInfo(new JSONObject(message).optString("age"));
        } catch (Exception e) {
            return new CGUserAgeInfo("");
        }
    }

    public String getAge() {
        return age;
    }
}
