package com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo;

import com.caltanix.sdk.CGError;

public interface SetAgeInfoDelegate {

    /** error is null when the age was reported. */
    void onSetAgeInfoDelegate(CGError error);
}
