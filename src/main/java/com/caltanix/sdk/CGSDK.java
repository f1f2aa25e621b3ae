/*
 * Entry point the host calls: initialize resolves and starts the modules listed in the settings,
 * and the login, logout, resume and activity result calls fan out to the modules that started.
 * Modules that fail to start are logged and left out. Every entry is synchronized on the class, so
 * dispatch never overlaps a re-initialize of the shared module list.
 */
package com.caltanix.sdk;

import android.app.Activity;
import android.content.Intent;

import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's start: the game hands it its activity and settings, then the signed-in user and its
 * lifecycle events, which go on to every module that initialized.
 */
public class CGSDK {

    private static final String LOG_TAG = "CGSDK";

    private static final List<BaseModule> modules = new ArrayList<>();

    private CGSDK() {

    }

    /**
     * Each name in "modules" resolves by naming convention, e.g. "payment" ->
     * com.caltanix.sdk.payment.CGPayment, and is initialized with the config object of that name.
     */
    public static synchronized void initialize(Activity activity, JSONObject config) {
        ContextConstantUtils.init(activity, config);
        RuntimeConstantsUtils.init(config);
        // Calling initialize again replaces the module list, so only the latest settings' modules
        // get events.
        modules.clear();

        JSONArray names = config.optJSONArray("modules");
        for (int i = 0; names != null && i < names.length(); i++) {
            String name = names.optString(i);
            try {
                // E.g. "compliancesuite" gives com.caltanix.sdk.compliancesuite.CGCompliancesuite;
                // an empty name fails at charAt and is logged like any other failure.
                String classPath = String.format(Locale.ROOT, "com.caltanix.sdk.%s.CG%c%s",
                        name, Character.toUpperCase(name.charAt(0)), name.substring(1));
                BaseModule module = (BaseModule) ReflectionUtils.invokeStaticMethod(classPath, "getInstance", null);
                // A null instance is turned into an exception, so it is logged and the module is
                // skipped.
                if (module == null) {
                    throw new ClassNotFoundException(classPath);
                }
                module.initialize(config.getJSONObject(name));
                // Added only after initialize returns, so a module that throws never receives
                // events.
                modules.add(module);
            } catch (Exception e) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "initialize module " + name + " failed:" + e);
            }
        }
    }

    public static synchronized void onUserLogin(UserInfo user) {
        // The user is stored before the modules hear of it, so modules that read
        // ContextConstantUtils see the new session.
        ContextConstantUtils.setCurrentUser(user);
        for (BaseModule module : modules) {
            module.onUserLogin(user.getUid());
        }
    }

    public static synchronized void onUserLogout() {
        ContextConstantUtils.setCurrentUser(null);
        for (BaseModule module : modules) {
            module.onUserLogout();
        }
    }

    public static synchronized void onResume() {
        for (BaseModule module : modules) {
            module.onResume();
        }
    }

    public static synchronized void onActivityResult(int requestCode, int resultCode, Intent intent) {
        for (BaseModule module : modules) {
            module.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
