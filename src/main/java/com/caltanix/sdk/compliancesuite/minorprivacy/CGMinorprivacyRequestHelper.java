/*
 * Sends signed minor-privacy requests to the passport client endpoint and turns the JSON replies
 * into listener callbacks. request fills the parameter map with language, game id, session key and
 * a fresh request id, and takes the service name from an optional "method" entry. It then logs a
 * copy with the session key masked, signs the full map and queues the call through NetworkUtils.
 * Network failures become FailedToConnectToAccountServer, while replies go through handleResponse.
 * There, status 1 is reported as success with the "data" object, and anything else as an error
 * built from the server's code and message.
 */
package com.caltanix.sdk.compliancesuite.minorprivacy;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.NetworkExtendedParameters;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CGMinorprivacyRequestHelper {

    private static final String TAG = "CGMinorprivacyRequestHelper";

    private static final String PARAM_LANG = "l";
    private static final String PARAM_REQUEST_ID = "request_id";
    private static final String PARAM_SESSION_KEY = "session_key";
    public static final String METHOD_REPORTING_AGE = "reporting_age";
    public static final String METHOD_SEND_ACCREDIT_EMAIL = "send_accredit_email";

    private CGMinorprivacyRequestHelper() {

    }

    /**
     * A non-null inputParams is modified in place, so the caller's map ends up holding every added
     * field, including session_key and request_id.
     */
    public static void request(Map<String, String> inputParams, final OnRequestListener listener) {
        if (inputParams == null) {
            inputParams = new HashMap<>();
        }

        // Base fields are added before the service name and signature so both see them; a
        // caller-supplied "l" is kept, while game_id, session_key and request_id are always
        // overwritten.
        buildBaseParameters(inputParams);

        // For example {"method":"reporting_age"} sends service_name "reporting_age", and an empty
        // map sends "minorprivacy-request"; the "method" entry itself stays in the map and is sent
        // and signed too.
        final String method = inputParams.containsKey("method") ? inputParams.get("method") : "minorprivacy-request";

        inputParams.put("service_name", method);

        String url = pickPassportClientUrl();

        // Keep the session key out of the log output
        Map<String, String> loggedParams = new HashMap<>(inputParams);
        if (loggedParams.containsKey(PARAM_SESSION_KEY)) {
            loggedParams.put(PARAM_SESSION_KEY, "***");
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.COMPLIANCESUITE_MODULE).logLevel(CGLog.LogLevel.d)
                .logType(CGLog.LogType.rum)
                .eTag(method)
                .logs(String.format(Locale.getDefault(), "CGMinorprivacyRequestHelper.request method:%s url:%s params:%s", method, url, loggedParams))
                .build());

        CGJsonRequest request = new CGJsonRequest(url, inputParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleResponse(method, response, listener);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley may pass null here, in which case the log shows "null".
                        if (error != null) {
                            error.printStackTrace();
                        }

                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.COMPLIANCESUITE_MODULE).logLevel(CGLog.LogLevel.e)
                                .logType(CGLog.LogType.rum)
                                .eTag(method)
                                .errorCode(CGError.FailedToConnectToAccountServer.getErrCode())
                                .logs(TAG + ".request method:" + method + " network error:" + (error != null ? error.toString() : "null"))
                                .build());

                        if (listener != null) {
                            listener.onError(CGError.FailedToConnectToAccountServer);
                        }
                    }
                }
        );

        request.setNetworkExtendedParameters(buildNetworkExtendedParameters());

        // The signature is computed last, over the complete map; a parameter added or changed
        // after this line would be sent without being covered by it.
        request.setAuth(EncryptionUtils.makeSignatureV3(inputParams));
        // 20-second timeout with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkUtils.add(request);
    }

    private static void handleResponse(String method, JSONObject responseObj, OnRequestListener listener) {
        // Without a listener the response is dropped without being logged.
        if (listener == null) {
            return;
        }

        if (responseObj == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.COMPLIANCESUITE_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logType(CGLog.LogType.rum)
                    .eTag(method)
                    .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                    .logs(TAG + ".handleResponse method:" + method + " empty response")
                    .build());

            listener.onError(CGError.FailedToParseAccountResponse);

            return;
        }

        try {
            // A missing or non-numeric status reads as 0 and so takes the error branch.
            int status = responseObj.optInt("status", 0);

            if (status == 1) {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.COMPLIANCESUITE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logType(CGLog.LogType.rum)
                        .eTag(method)
                        .logs(TAG + ".handleResponse method:" + method + " success: " + responseObj.toString())
                        .build());

                // If "data" is absent or not an object, onSuccess receives null.
                listener.onSuccess(responseObj.optJSONObject("data"));

            } else {
                // A missing error code defaults to 0, e.g. {"status":0,"msg":"x"} gives code 0
                // with message "x".
                int code = responseObj.optInt("error", 0);

                String errMsg = parseErrorMsg(responseObj);

                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.COMPLIANCESUITE_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .logType(CGLog.LogType.rum)
                        .eTag(method)
                        .errorCode(code)
                        .logs(TAG + ".handleResponse method:" + method + " server error code:" + code + " msg:" + errMsg)
                        .build());

                listener.onError(CGError.createUnKnowError(code, errMsg));
            }

        } catch (Exception e) {
            // Exceptions from logging or from the listener's own onSuccess also land here, so a
            // throwing onSuccess is followed by onError with a parse failure.
            e.printStackTrace();

            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.COMPLIANCESUITE_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logType(CGLog.LogType.rum)
                    .eTag(method)
                    .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                    .logs(TAG + ".handleResponse method:" + method + " parse exception:" + e)
                    .build());

            listener.onError(CGError.FailedToParseAccountResponse);
        }
    }

    /**
     * Prefers data.msg and falls back to the top-level msg; for example {"msg":"bad","data":{}}
     * yields "bad", and "" is returned when neither is present or the input is null.
     */
    private static String parseErrorMsg(JSONObject jsonObject) {
        if (jsonObject == null) {
            return "";
        }

        String errMsg = "";
        try {
            JSONObject dataObj = jsonObject.optJSONObject("data");
            if (dataObj != null) {
                errMsg = dataObj.optString("msg", "");
            }
            if (TextUtils.isEmpty(errMsg)) {
                errMsg = jsonObject.optString("msg", "");
            }
        } catch (Exception e) {
        }

        return errMsg;
    }

    private static String pickPassportClientUrl() {
        return ContextConstantUtils.IS_CHINA ? RuntimeConstantsUtils.getChinaPassportClientEndpoint() : RuntimeConstantsUtils.getPassportClientEndpoint();
    }

    private static NetworkExtendedParameters buildNetworkExtendedParameters() {
        NetworkExtendedParameters parameters = new NetworkExtendedParameters();
        parameters.moduleName = CGNormalReportLog.COMPLIANCESUITE_MODULE;
        parameters.subModuleName = "minorprivacy";
        return parameters;
    }

    /**
     * Runs before service_name is set and before signing, so its fields are part of both the
     * request and the signature.
     */
    private static void buildBaseParameters(Map<String, String> inputParams) {
        if (!inputParams.containsKey(PARAM_LANG)) {
            inputParams.put(PARAM_LANG, DeviceUtils.getLanguage(Locale.getDefault()));
        }
        inputParams.put("game_id", ContextConstantUtils.getGameId());
        String sessionKey = ContextConstantUtils.getSessionKey();
        // A null session key is sent as an empty string rather than left out of the request.
        inputParams.put(PARAM_SESSION_KEY, sessionKey == null ? "" : sessionKey);
        inputParams.put(PARAM_REQUEST_ID, DeviceUtils.createUuid());
    }

    /**
     * handleResponse calls onSuccess for status 1 and onError otherwise; the network error path
     * calls only onError.
     */
    public interface OnRequestListener {

        void onSuccess(JSONObject jsonObject);

        void onError(CGError error);

    }

}
