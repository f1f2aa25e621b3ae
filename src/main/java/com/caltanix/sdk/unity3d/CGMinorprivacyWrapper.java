/*
 * Exposes minor-privacy age checks to a Unity caller. Each public method parses its string
 * argument where needed and calls the CGMinorprivacyHelper singleton with an anonymous listener.
 * That listener builds a Gson JSON message naming a Unity callback function plus a result or error
 * field. Every message is logged and then passed to UnitSendMessage, which forwards it to the
 * single stored callBack. setDelegate has to run before results arrive, because messages produced
 * while callBack is null are dropped without notice.
 */
package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.commoncallback.CallbackWithError;
import com.caltanix.sdk.compliancesuite.minorprivacy.CGMinorprivacyHelper;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.CGUserAgeInfo;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.CGUserAgeRuleInfo;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.RequestAgeRuleDataUrlListener;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.SetAgeInfoDelegate;
import com.caltanix.sdk.compliancesuite.minorprivacy.ageinfo.SetCustomRuleAgeInfoListener;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.util.Locale;

public class CGMinorprivacyWrapper implements Proguard {
    private static final String LOG_TAG = "CGMinorprivacyWrapper";

    /**
     * Result keys written beside CGWrapperUtils.CALLBACK_FUNCTION_NAME and CGWrapperUtils.ERROR in
     * the outgoing JSON.
     */
    private static final String FIELD_AGE_RULE_DATA_URL = "ageRuleURL";
    private static final String FIELD_IS_ADULT = "adultTag";

    /**
     * Unity function names written under CALLBACK_FUNCTION_NAME. setAgeInfo and sendAccreditEmail
     * each use one name for both outcomes, while the other two requests use separate success and
     * failure names.
     */
    private static final String CB_REQUEST_AGE_RULE_URL_SUCCESS = "OnRequestAgeRuleDataUrlSuccess";
    private static final String CB_REQUEST_AGE_RULE_URL_FAILED = "OnRequestAgeRuleDataUrlFailed";
    private static final String CB_CUSTOM_RULE_SUCCESS = "OnSetCustomRuleAgeInfoSuccess";
    private static final String CB_CUSTOM_RULE_FAILED = "OnSetCustomRuleAgeInfoFailed";
    private static final String CB_SEND_ACCREDIT_EMAIL = "OnSendAccreditEmailCallback";
    private static final String CB_SET_AGE_INFO = "OnSetAgeInfoCallback";

    private static CGSDKUnityCallBack callBack;

    /**
     * Logs the message along with the current thread name, so the thread the helper called back on
     * is visible. It forwards only when a callback is set; otherwise the message is discarded and
     * no error is raised.
     */
    public static void UnitSendMessage(String message) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(),
                LOG_TAG + ".unity UnitSendMessage:%s ,currentThread:%s", message, Thread.currentThread().getName()));
        if (callBack != null)
            callBack.onCommonResult(message);
    }

    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity setDelegate unityCallBack:%s",
                unityCallBack != null ? "non-null" : "null"));
        CGMinorprivacyWrapper.callBack = unityCallBack;
    }

    public static void setAgeInfo(String message) {
        // setAgeInfo and setCustomRuleAgeInfo both parse their text with
        // CGUserAgeInfo.fromMessage, so Unity sends the same format to either one.
        CGUserAgeInfo ageInfo = CGUserAgeInfo.fromMessage(message);
        CGMinorprivacyHelper.getInstance().setAgeInfo(ageInfo, new SetAgeInfoDelegate() {
            @Override
            public void onSetAgeInfoDelegate(CGError error) {
                JsonObject jobj = new JsonObject();
                jobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, CB_SET_AGE_INFO);
                // Success and failure share CB_SET_AGE_INFO, so the ERROR key is the only
                // difference between them. A null error yields a message that holds just the
                // function name.
                if (error != null)
                    jobj.addProperty(CGWrapperUtils.ERROR, error.toJsonString());

                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnSetAgeInfoCallback :%s", jobj.toString()));
                UnitSendMessage(jobj.toString());
            }
        });
    }

    public static void sendAccreditEmail(String email) {
        // The email string goes to the helper unchanged. The reply follows the same rule as
        // setAgeInfo: one callback name, with ERROR present only when an error is passed.
        CGMinorprivacyHelper.getInstance().sendAccreditEmail(email, new CallbackWithError() {
            @Override
            public void callbackWithError(CGError error) {
                JsonObject jobj = new JsonObject();
                jobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, CB_SEND_ACCREDIT_EMAIL);
                if (error != null)
                    jobj.addProperty(CGWrapperUtils.ERROR, error.toJsonString());

                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnSendAccreditEmailCallback :%s", jobj.toString()));
                UnitSendMessage(jobj.toString());
            }
        });
    }

    public static void requestAgeRuleDataUrl(String ruleAgeInfo) {
        // Parsed with CGUserAgeRuleInfo.parseString rather than the CGUserAgeInfo.fromMessage
        // parser the other two age requests use.
        CGUserAgeRuleInfo ageRuleInfo = CGUserAgeRuleInfo.parseString(ruleAgeInfo);
        CGMinorprivacyHelper.getInstance().requestAgeRuleDataUrl(ageRuleInfo, new RequestAgeRuleDataUrlListener() {
            @Override
            public void onRequestAgeRuleDataUrlSuccess(String ageRuleUrl) {
                JsonObject jobj = new JsonObject();
                jobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, CB_REQUEST_AGE_RULE_URL_SUCCESS);
                // The URL travels under the ageRuleURL key, next to the function name and with no
                // ERROR field.
                jobj.addProperty(FIELD_AGE_RULE_DATA_URL, ageRuleUrl);

                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnRequestAgeRuleDataUrlSuccess :%s", jobj.toString()));
                UnitSendMessage(jobj.toString());
            }

            @Override
            public void onRequestAgeRuleDataUrlFailed(CGError error) {
                JsonObject jobj = new JsonObject();
                jobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, CB_REQUEST_AGE_RULE_URL_FAILED);
                // Even on this failure path, a null error leaves out the ERROR field, so the
                // callback name is then the only sign that the request failed.
                if (error != null)
                    jobj.addProperty(CGWrapperUtils.ERROR, error.toJsonString());

                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnRequestAgeRuleDataUrlFailed :%s", jobj.toString()));
                UnitSendMessage(jobj.toString());
            }
        });
    }

    public static void setCustomRuleAgeInfo(String custAgeInfo) {
        CGUserAgeInfo ageInfo = CGUserAgeInfo.fromMessage(custAgeInfo);
        CGMinorprivacyHelper.getInstance().setCustomRuleAgeInfo(ageInfo, new SetCustomRuleAgeInfoListener() {
            @Override
            public void onSetCustomRuleAgeInfoSuccess(boolean isAdult) {
                JsonObject jobj = new JsonObject();
                jobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, CB_CUSTOM_RULE_SUCCESS);
                // isAdult is written as a JSON boolean rather than a string, for example {...,
                // "adultTag": true}.
                jobj.addProperty(FIELD_IS_ADULT, isAdult);

                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnSetCustomRuleAgeInfoSuccess :%s", jobj.toString()));
                UnitSendMessage(jobj.toString());
            }

            @Override
            public void onSetCustomRuleAgeInfoFailed(CGError error) {
                JsonObject jobj = new JsonObject();
                // Unlike the success path, this message never carries adultTag; Unity receives
                // only the failure name and, when error is non-null, its JSON under ERROR.
                jobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, CB_CUSTOM_RULE_FAILED);

                if (error != null)
                    jobj.addProperty(CGWrapperUtils.ERROR, error.toJsonString());

                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnSetCustomRuleAgeInfoFailed :%s", jobj.toString()));
                UnitSendMessage(jobj.toString());
            }
        });
    }
}
