/*
 * Routes module setup and lifecycle events to per-adapter compliance helpers. initialize reads the
 * adapter names listed under "adapters" and finds each name's own config object in the same JSON.
 * It loads a helper singleton for that name by reflection, initializes it and keeps it in
 * suiteHelperMap. onUserLogin and onResume then forward to every stored helper, so initialize must
 * run first or the forwarding methods find nothing to call.
 */
package com.caltanix.sdk.compliancesuite;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGCompliancesuite extends BaseModule {

    private static final String LOG_TAG = CGCompliancesuite.class.getSimpleName();

    private static final String MINOR_PRIVACY_KEY = "minor_privacy";

    /**
     * Maps adapter name to its initialized helper; a helper is added only after its initialize
     * call returns without throwing.
     */
    private Map<String, BaseComplianceSuiteHelper> suiteHelperMap = new HashMap<>();

    private CGCompliancesuite() {

    }

    /**
     * Holder idiom: INSTANCE is created lazily and thread-safely when getInstance first touches
     * this class.
     */
    private static class SingletonHolder {
        private static final CGCompliancesuite INSTANCE = new CGCompliancesuite();
    }

    public static CGCompliancesuite getInstance() {
        return CGCompliancesuite.SingletonHolder.INSTANCE;
    }

    @Override
    public void initialize(JSONObject moduleDataJsonObj) throws Exception {
        JSONArray adapters = moduleDataJsonObj.optJSONArray("adapters");

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "compliancesuite").logLevel(CGLog.LogLevel.d)
                .logs(LOG_TAG + ".initialize start adapters:" + adapters)
                .build());

        // With no adapters array the helpers from an earlier call stay registered; otherwise the
        // map is rebuilt from scratch.
        if (adapters != null) {
            suiteHelperMap.clear();

            for (int i = 0; i < adapters.length(); i++) {
                // Each adapter is handled on its own: a missing config object (getJSONObject
                // throws), an unresolvable helper or a failing initialize is logged, and the loop
                // moves on to the next name.
                try {
                    String adapter = adapters.getString(i);
                    JSONObject adapterConfig = moduleDataJsonObj.getJSONObject(adapter);

                    BaseComplianceSuiteHelper suiteHelper = getHelper(adapter);

                    if (suiteHelper != null) {
                        suiteHelper.initialize(adapterConfig);

                        // Stored only after initialize succeeds, so the lifecycle forwarding never
                        // reaches a helper whose setup threw.
                        suiteHelperMap.put(adapter, suiteHelper);
                    }

                } catch (Exception e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "compliancesuite").logLevel(CGLog.LogLevel.e)
                            .logs(LOG_TAG + ".initialize initialize helper error:" + e.getMessage())
                            .build());
                }
            }
        }
    }

    // Resolves the helper singleton by naming convention, e.g. "minor_privacy" -> minorprivacy.CGMinorprivacyHelper
    private BaseComplianceSuiteHelper getHelper(String adapter) {
        // An empty adapter name makes charAt(0) below throw, and initialize's per-adapter catch
        // logs it.
        String formatAdapter = adapter.replace("_", "").toLowerCase(Locale.getDefault());

        String classPath = String.format("com.caltanix.sdk.compliancesuite.%s.CG%c%sHelper",
                formatAdapter, Character.toUpperCase(formatAdapter.charAt(0)), formatAdapter.substring(1));

        // A null result makes initialize skip this adapter without registering anything.
        return (BaseComplianceSuiteHelper) ReflectionUtils.invokeStaticMethod(classPath, "getInstance", null);
    }

    @Override
    public void onUserLogin(String userId) {
        if (suiteHelperMap == null) {
            return;
        }

        // Helpers are called in HashMap iteration order, so no order between helpers is
        // guaranteed.
        Set<String> helperKeys = suiteHelperMap.keySet();
        for (String key : helperKeys) {
            BaseComplianceSuiteHelper helper = suiteHelperMap.get(key);

            if (helper != null) {
                helper.onUserLogin(userId);
            }
        }
    }

    @Override
    public void onResume() {
        if (suiteHelperMap == null) {
            return;
        }

        Set<String> helperKeys = suiteHelperMap.keySet();
        for (String key : helperKeys) {
            BaseComplianceSuiteHelper helper = suiteHelperMap.get(key);

            if (helper != null) {
                helper.onResume();
            }
        }
    }

}
