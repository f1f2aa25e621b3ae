/*
 * Answers requestAgeRuleDataUrl with the built url, or with the error when no url is configured.
 */
package com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo;

import com.caltanix.sdk.CGError;

public interface RequestAgeRuleDataUrlListener {

    void onRequestAgeRuleDataUrlSuccess(String ageRuleUrl);

    void onRequestAgeRuleDataUrlFailed(CGError error);
}
