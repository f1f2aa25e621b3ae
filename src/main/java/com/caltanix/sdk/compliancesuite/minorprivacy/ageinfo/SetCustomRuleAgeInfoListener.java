/*
 * Answers setCustomRuleAgeInfo with whether the accepted age reaches adult_age, or with the
 * report's error.
 */
package com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo;

import com.caltanix.sdk.CGError;

public interface SetCustomRuleAgeInfoListener {

    void onSetCustomRuleAgeInfoSuccess(boolean isAdult);

    void onSetCustomRuleAgeInfoFailed(CGError error);
}
