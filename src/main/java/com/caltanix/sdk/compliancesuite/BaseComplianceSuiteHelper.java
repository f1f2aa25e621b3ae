package com.caltanix.sdk.compliancesuite;

import org.json.JSONObject;

/**
 * A helper of the compliance suite, registered by CGCompliancesuite for an adapter name.
 */
public abstract class BaseComplianceSuiteHelper {

    public abstract void initialize(JSONObject config) throws Exception;

    public abstract void onUserLogin(String userId);

    public abstract void onResume();
}
