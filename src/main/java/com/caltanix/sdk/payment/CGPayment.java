package com.caltanix.sdk.payment;

import android.content.Intent;
import android.text.TextUtils;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.rum.RumChannel;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment module: initializes the helper of each adapter named in its config, hands it the
 * host's events, and passes the helpers' results on to the game's delegate.
 */
public class CGPayment extends BaseModule {

    private static final String LOG_TAG = "CGPayment";

    public enum ResultType {
        PAYINITSUCCESS, PAYINITFAIL, PURCHASESUCCESS, PURCHASESUCCESSWITHPROVIDERID, PURCHASEFAIL
    }

    public enum PaymentClickType {
        normal, error
    }

    /**
     * The game's receiver of payment results.
     */
    public interface Delegate {

        void onInitializeSuccess(String info);

        void onInitializeError(CGError error);

        void onCreateOrderIdComplete(String productId, String providerOrderId, String tgp);

        void onPurchaseSuccess(String productId, String tgp);

        void OnPurchaseSuccessWithOrderId(String productId, String providerOrderId);

        void onPurchaseError(CGError error);

        void onCheckOnGoingSubScriptOrder(String orders);

        void onOrderInfoSuccess(String tgp, String productId);

        void onOrderInfoError(CGError error);
    }

    private final Map<String, BasePaymentHelper> helperMap = new LinkedHashMap<>();
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    private Delegate delegate;
    private String paymentUrl;
    private String paymentFirstDomainUrl;

    private static final CGPayment instance = new CGPayment();

    private CGPayment() {

    }

    public static CGPayment getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject moduleDataJsonObj) throws Exception {
        // Read before the helpers initialize, as they pick their server url from these.
        paymentUrl = moduleDataJsonObj.optString("payment_url");
        paymentFirstDomainUrl = moduleDataJsonObj.optString("first_domain_url");

        JSONArray adapters = moduleDataJsonObj.optJSONArray("adapters");
        helperMap.clear();
        for (int i = 0; adapters != null && i < adapters.length(); i++) {
            // Each adapter gets its own try, so one that fails is only skipped.
            try {
                String adapter = adapters.getString(i);
                String formatAdapter = adapter.replace("_", "").toLowerCase(Locale.ROOT);
                String classPath = String.format("com.caltanix.sdk.payment.%s.CG%c%sHelper",
                        formatAdapter, Character.toUpperCase(formatAdapter.charAt(0)), formatAdapter.substring(1));
                BasePaymentHelper helper = (BasePaymentHelper) ReflectionUtils.invokeStaticMethod(classPath, "getInstance", null);
                if (helper != null) {
                    helper.initialize(moduleDataJsonObj.getJSONObject(adapter));
                    helperMap.put(adapter, helper);
                }
            } catch (Exception e) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "initialize helper error:" + e);
            }
        }
    }

    @Override
    public void onUserLogin(String userId) {
        for (BasePaymentHelper helper : helperMap.values()) {
            helper.onUserLogin(userId);
        }
    }

    @Override
    public void onUserLogout() {
        for (BasePaymentHelper helper : helperMap.values()) {
            helper.onUserLogout();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        for (BasePaymentHelper helper : helperMap.values()) {
            helper.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Calls the delegate method of the result type: the init info or the error, or the product
     * id with the payload (PURCHASESUCCESS) or the order id (PURCHASESUCCESSWITHPROVIDERID).
     */
    public void sendResultToDelegate(ResultType type, Object... args) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "sendResultToDelegate " + type);
        if (delegate == null) {
            return;
        }
        switch (type) {
            case PAYINITSUCCESS:
                delegate.onInitializeSuccess((String) args[0]);
                break;
            case PAYINITFAIL:
                delegate.onInitializeError((CGError) args[0]);
                break;
            case PURCHASESUCCESS:
                delegate.onPurchaseSuccess((String) args[0], (String) args[1]);
                break;
            case PURCHASESUCCESSWITHPROVIDERID:
                delegate.OnPurchaseSuccessWithOrderId((String) args[0], (String) args[1]);
                break;
            case PURCHASEFAIL:
                delegate.onPurchaseError((CGError) args[0]);
                break;
        }
    }

    /**
     * As sendResultToDelegate, for the purchase of the user fpid.
     */
    public void sendResultToDelegateWithFpid(String fpid, ResultType type, String productId, String extra) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "purchase result of user " + fpid);
        sendResultToDelegate(type, productId, extra);
    }

    /**
     * Runs the work off the caller's thread.
     */
    public void addThreadPool(Runnable runnable) {
        threadPool.execute(runnable);
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }

    public String getPaymentFirstDomainUrl() {
        return paymentFirstDomainUrl;
    }

    /**
     * After a network error the payment url is dropped, so later requests use the next url in
     * the helper's order.
     */
    public void retryCheckPaymentDomain() {
        if (!TextUtils.isEmpty(paymentUrl)) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "retryCheckPaymentDomain drops " + paymentUrl);
            paymentUrl = null;
        }
    }

    /**
     * Adds the game id and the signed-in user's uid to the helper's BI fields.
     */
    public JsonObject createBaseDateToBiPayment(JsonObject baseInfo) {
        UserInfo user = ContextConstantUtils.getCurrentUser();
        baseInfo.addProperty("game_id", ContextConstantUtils.getGameId());
        baseInfo.addProperty("uid", user == null ? "" : user.getUid());
        return baseInfo;
    }

    /**
     * Sends a confirmed purchase to RUM as a payment event.
     */
    public void sendBiPayment(String productId, String uuid, String payload, JSONObject biJson, Object extra) {
        try {
            biJson.put("event", "payment").put("product_id", productId).put("uuid", uuid)
                    .put("through_cargo", payload).put("game_id", ContextConstantUtils.getGameId()).putOpt("extra", extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CGRum.getInstance().sendEventAction(biJson, RumChannel.Payment);
    }
}
