package com.caltanix.sdk.internal;

/**
 * The signed-in user that the game hands to CGSDK.onUserLogin.
 */
public class UserInfo {

    private final String uid;
    private final String sessionKey;

    public UserInfo(String uid, String sessionKey) {
        this.uid = uid;
        this.sessionKey = sessionKey;
    }

    public String getUid() {
        return uid;
    }

    public String getSessionKey() {
        return sessionKey;
    }
}
