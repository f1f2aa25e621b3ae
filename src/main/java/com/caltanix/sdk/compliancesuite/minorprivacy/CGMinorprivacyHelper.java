/*
 * Reports the player's age and a parent's email to the passport through
 * CGMinorprivacyRequestHelper, and builds the age rule page's url locally. One shared instance
 * holds adult_age, age_rule_url and the pending age info. Every report first stores its age as
 * pending; a success clears it only if no newer age has replaced it in the meantime, and a failure
 * leaves it for the retry on the next login or resume. Retries answer nobody, while setAgeInfo and
 * setCustomRuleAgeInfo answer their caller for the attempt they started.
 */
package com.caltanix.sdk.compliancesuite.minorprivacy;

import android.net.Uri;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.commoncallback.CallbackWithError;
import com.caltanix.sdk.compliancesuite.BaseComplianceSuiteHelper;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.CGUserAgeInfo;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.CGUserAgeRuleInfo;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.RequestAgeRuleDataUrlListener;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.SetAgeInfoDelegate;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.SetCustomRuleAgeInfoListener;
import com.caltanix.sdk.utils.DeviceUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The "minor_privacy" adapter of the compliance suite: reports the player's age and the parent's
 * email to the passport, and builds the age rule page's url.
 */
public class CGMinorprivacyHelper extends BaseComplianceSuiteHelper {

    /**
     * These defaults stand until initialize runs, and adult_age falls back to 18 when the config
     * omits it.
     */
    private int adultAge = 18;
    private String ageRuleUrl;

    /**
     * Age gates come before sign-in, and the passport needs the session: the age info is kept
     * until a report of it succeeds, and reported again on login and resume.
     */
    private CGUserAgeInfo pendingAgeInfo;

    /**
     * Created eagerly, so the pending age info lives in this one object for the whole process.
     */
    private static final CGMinorprivacyHelper instance = new CGMinorprivacyHelper();

    private CGMinorprivacyHelper() {

    }

    public static CGMinorprivacyHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        adultAge = config.optInt("adult_age", 18);
        ageRuleUrl = config.optString("age_rule_url");
    }

    @Override
    public void onUserLogin(String userId) {
        reportPendingAgeInfo();
    }

    @Override
    public void onResume() {
        reportPendingAgeInfo();
    }

    private void reportPendingAgeInfo() {
        // Nothing is sent when the last report succeeded or no age was ever set.
        if (pendingAgeInfo != null) {
            reportAgeInfo(pendingAgeInfo, null);
        }
    }

    private void reportAgeInfo(final CGUserAgeInfo ageInfo, final CGMinorprivacyRequestHelper.OnRequestListener listener) {
        // Set before sending, so the age is kept for the next login or resume whatever the
        // outcome.
        pendingAgeInfo = ageInfo;
        Map<String, String> params = new HashMap<>();
        params.put("method", CGMinorprivacyRequestHelper.METHOD_REPORTING_AGE);
        params.put("age", ageInfo.getAge());
        CGMinorprivacyRequestHelper.request(params, new CGMinorprivacyRequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Compared by identity: if another age was reported while this request ran, the
                // newer one stays pending.
                if (pendingAgeInfo == ageInfo) {
                    pendingAgeInfo = null;
                }
                if (listener != null) {
                    listener.onSuccess(jsonObject);
                }
            }

            @Override
            public void onError(CGError error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    public void setAgeInfo(CGUserAgeInfo ageInfo, final SetAgeInfoDelegate delegate) {
        reportAgeInfo(ageInfo, new CGMinorprivacyRequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                delegate.onSetAgeInfoDelegate(null);
            }

            @Override
            public void onError(CGError error) {
                delegate.onSetAgeInfoDelegate(error);
            }
        });
    }

    /**
     * Reports the age, then answers whether it is an adult's by the game's own adult_age.
     */
    public void setCustomRuleAgeInfo(final CGUserAgeInfo ageInfo, final SetCustomRuleAgeInfoListener listener) {
        reportAgeInfo(ageInfo, new CGMinorprivacyRequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // E.g. age "16" with adult_age 18 answers false and "18" answers true; the age is
                // judged only after the passport has accepted it.
                listener.onSetCustomRuleAgeInfoSuccess(Integer.parseInt(ageInfo.getAge()) >= adultAge);
            }

            @Override
            public void onError(CGError error) {
                listener.onSetCustomRuleAgeInfoFailed(error);
            }
        });
    }

    public void sendAccreditEmail(String email, final CallbackWithError callback) {
        Map<String, String> params = new HashMap<>();
        params.put("method", CGMinorprivacyRequestHelper.METHOD_SEND_ACCREDIT_EMAIL);
        params.put("email", email == null ? "" : email);
        CGMinorprivacyRequestHelper.request(params, new CGMinorprivacyRequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // The answer body is ignored, and success is reported as a null error.
                callback.callbackWithError(null);
            }

            @Override
            public void onError(CGError error) {
                callback.callbackWithError(error);
            }
        });
    }

    /**
     * The module's age_rule_url with game_id, l and the rule info's fields as query parameters.
     */
    public void requestAgeRuleDataUrl(CGUserAgeRuleInfo ageRuleInfo, RequestAgeRuleDataUrlListener listener) {
        if (TextUtils.isEmpty(ageRuleUrl)) {
            // A fresh error with code -1, so no shared CGError is changed; missing and empty urls
            // both land here, because optString gives "" for a missing key.
            listener.onRequestAgeRuleDataUrlFailed(CGError.createUnKnowError(-1, "age_rule_url is not configured"));
            return;
        }
        // Parameters are appended after any query the configured url already has, e.g.
        // <age_rule_url>?game_id=g1&l=<language>&country=DE for the fields {"country":"DE"}.
        Uri.Builder builder = Uri.parse(ageRuleUrl).buildUpon()
                .appendQueryParameter("game_id", ContextConstantUtils.getGameId())
                .appendQueryParameter("l", DeviceUtils.getLanguage(Locale.getDefault()));
        for (Map.Entry<String, String> field : ageRuleInfo.getFields().entrySet()) {
            builder.appendQueryParameter(field.getKey(), field.getValue());
        }
        // Answered at once on the caller's thread; no request is made.
        listener.onRequestAgeRuleDataUrlSuccess(builder.build().toString());
    }
}
