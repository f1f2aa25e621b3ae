package com.caltanix.sdk;

import android.content.Intent;

import org.json.JSONObject;

/**
 * A module of the SDK, named in the "modules" list of the settings. CGSDK initializes it with its
 * own config object and hands the host's lifecycle events on to it.
 */
public abstract class BaseModule {

    public abstract void initialize(JSONObject moduleDataJsonObj) throws Exception;

    public void onUserLogin(String userId) {
    }

    public void onUserLogout() {
    }

    public void onResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}
