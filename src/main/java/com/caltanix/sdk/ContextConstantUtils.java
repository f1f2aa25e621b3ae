/*
 * Static store of the game's context, filled by CGSDK.initialize and changed by CGSDK on login and
 * logout; the setters are package-private, so only this package writes them.
 */
package com.caltanix.sdk;

import android.app.Activity;
import android.content.Context;

import com.caltanix.sdk.internal.UserInfo;

import org.json.JSONObject;

/**
 * The game's activity, its id and key, and the signed-in user, as set by CGSDK.
 */
public class ContextConstantUtils {

    public static boolean IS_CHINA = false;
    public static boolean IS_OFFLINE_GAMES = false;

    private static Activity currentActivity;
    private static String gameId;
    private static String gameKey;
    private static UserInfo currentUser;

    private ContextConstantUtils() {

    }

    static void init(Activity activity, JSONObject config) {
        currentActivity = activity;
        // optString and optBoolean give "" and false for missing keys, so absent settings never
        // leave these null.
        gameId = config.optString("game_id");
        gameKey = config.optString("game_key");
        IS_CHINA = config.optBoolean("is_china");
        IS_OFFLINE_GAMES = config.optBoolean("is_offline_games");
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static Context getApplicationContext() {
        // Requires init to have run; until then there is no activity to ask.
        return currentActivity.getApplicationContext();
    }

    public static String getGameId() {
        return gameId;
    }

    public static String getGameKey() {
        return gameKey;
    }

    static void setCurrentUser(UserInfo user) {
        currentUser = user;
    }

    public static UserInfo getCurrentUser() {
        return currentUser;
    }

    public static String getSessionKey() {
        // Null when no user is signed in, as after logout.
        return currentUser == null ? null : currentUser.getSessionKey();
    }
}
