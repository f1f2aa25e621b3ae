/*
 * Bridges an Xsolla-backed payment flow to a Unity caller. Static entry points forward requests to
 * the CGXsollaHelper singleton. Results come back either through the shared GoogleiabDelegate
 * registered on CGPayment or through a per-call anonymous delegate. Each result becomes a Gson
 * JSON string that names a Unity callback function, and that string is passed with the stored
 * callBack to CGWrapperUtils.UnitSendMessage. setDelegate and startHelper both register the same
 * delegate instance, and only setDelegate stores the Unity callback that later messages are sent
 * with.
 */
package com.caltanix.sdk.payment.xsolla.unity3d;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.payment.xsolla.CGXsollaHelper;
import com.caltanix.sdk.unity3d.CGWrapperUtils;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGXsollaPayWrapper {

    private static String LOG_TAG = "CGXsollaPayWrapper";

    /**
     * Unity receiver used by every message sent from this class. It stays null until setDelegate
     * runs. Replacing it redirects all later messages, because the delegate reads this field each
     * time it sends instead of keeping its own copy.
     */
    private static CGSDKUnityCallBack callBack;

    /**
     * Stores the Unity callback first, then registers the shared delegate with CGPayment, so
     * payment events are turned into Unity messages sent through that callback.
     */
    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity setDelegate unityCallBack:%s",
                unityCallBack != null ? "non-null" : "null"));
        CGXsollaPayWrapper.callBack = unityCallBack;
        CGPayment.getInstance().setDelegate(delegate);
    }

    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void startHelper(String productIds, String tgpid) {
        // Registers the delegate again, so initialization results are routed through this class
        // even when setDelegate was never called; in that case only the Unity callback is unset.
        CGPayment.getInstance().setDelegate(delegate);
        try {
            // productIds must be JSON array text. For example, ["gem_10","gem_50"] yields the list
            // gem_10, gem_50, which goes to the helper with tgpid unchanged. An empty array []
            // reports InitGoogleIabFailed instead of starting the helper. Text that is not a JSON
            // array lands in the catch below and reports the same error.
            JSONArray productIdJsonArray = new JSONArray(productIds);
            if (productIdJsonArray.length() > 0) {
                List<String> listProductIds = new ArrayList<>(productIdJsonArray.length());
                int len = productIdJsonArray.length();
                for (int i = 0; i < len; i++) {
                    listProductIds.add(productIdJsonArray.getString(i));
                }
                CGXsollaHelper.getInstance().startHelper(listProductIds, tgpid);
            } else {
                if (delegate != null) {
                    delegate.onInitializeError(CGError.InitGoogleIabFailed);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            delegate.onInitializeError(CGError.InitGoogleIabFailed);
        }
    }

    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void setNonConsumptionProductids(String subIds) {
        // No-op for Xsolla
    }

    public static boolean canMakePurchases() {
        return CGXsollaHelper.getInstance().canMakePurchases();
    }

    /**
     * Both buy overloads pass the Unity strings straight to the helper without parsing them; the
     * three-argument form adds a quantity, still as a string.
     */
    public static void buy(String productId, String tp) {
        CGXsollaHelper.getInstance().buy(productId, tp);
    }

    public static void buy(String productId, String quantity, String tp) {
        CGXsollaHelper.getInstance().buy(productId, quantity, tp);
    }

    public static void checkOngoingSubscripthonOrders() {
        // No-op for Xsolla
    }

    /**
     * The helper's boolean argument is fixed to false for every call made from Unity.
     */
    public static void tryCompleteUnFinishPayWithHands() {
        CGXsollaHelper.getInstance().tryCompleteUnFinishPayWithHands(false);
    }

    public static void obtainProductDetailsWithCurrency(String currencyStr) {
        // Results use a fresh anonymous delegate for each call instead of the shared
        // GoogleiabDelegate. Success sends the product details array as JSON text under MESSAGE,
        // and failure sends the error's JSON under ERROR, each with its own callback function
        // name.
        CGXsollaHelper.getInstance().obtainProductDetailsWithCurrency(currencyStr, new CGXsollaHelper.ProductDetailDelegate() {
            @Override
            public void onSuccess(JSONArray jsonArray) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "obtainProductDetailsWithCurrency：" + jsonArray.toString());
                JsonObject jobj = new JsonObject();
                jobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "obtainProductDetailsWithCurrencySuccess");
                jobj.addProperty(CGWrapperUtils.MESSAGE, jsonArray.toString());
                CGWrapperUtils.UnitSendMessage(callBack, jobj.toString());
            }

            @Override
            public void onError(CGError error) {
                JsonObject jobj = new JsonObject();
                jobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "obtainProductDetailsWithCurrencyError");
                jobj.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                CGWrapperUtils.UnitSendMessage(callBack, jobj.toString());
            }
        });
    }

    public static String getSupportCurrencyList() {
        return CGXsollaHelper.getInstance().getSupportCurrencyList();
    }

    /**
     * Only the integer field type is read here; the helper gets that value and the untouched
     * original string, so {"type":2,...} becomes paymentServerApi(2, same text). Malformed JSON,
     * or a missing or non-numeric type, only prints a stack trace, and Unity gets no callback for
     * that request.
     */
    public static void paymentServerApi(String jsonParams) {
        try {
            JSONObject jsonObject = new JSONObject(jsonParams);
            int type = jsonObject.getInt("type");
            CGXsollaHelper.getInstance().paymentServerApi(type, jsonParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each CGPayment.Delegate event into one Unity message: the callback function name plus
     * the event's fields under CGWrapperUtils keys, sent through whatever callBack is set when the
     * event fires.
     */
    private static class GoogleiabDelegate implements CGPayment.Delegate {

        @Override
        public void onInitializeSuccess(String info) {
            // A null info becomes an empty string, so MESSAGE always holds a string value;
            // onCheckOnGoingSubScriptOrder does the same for orders.
            String iapinfo = info == null ? "" : info;
            JsonObject jobj = new JsonObject();
            jobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPaymentInitializeSuccess");
            jobj.addProperty(CGWrapperUtils.MESSAGE, iapinfo);
            CGWrapperUtils.UnitSendMessage(callBack, jobj.toString());
        }

        @Override
        public void onInitializeError(CGError error) {
            JsonObject jobj = new JsonObject();
            jobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPaymentInitializeError");
            jobj.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
            CGWrapperUtils.UnitSendMessage(callBack, jobj.toString());
        }

        @Override
        public void onCreateOrderIdComplete(String productId, String providerOrderId, String tgp) {
            JsonObject jobj = new JsonObject();
            jobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCreateOrderIdComplete");
            jobj.addProperty(CGWrapperUtils.PRODUCT_ID, productId);
            jobj.addProperty(CGWrapperUtils.PROVIDER_ORDER_ID, providerOrderId);
            jobj.addProperty(CGWrapperUtils.THROUGH_CARGO, tgp);
            CGWrapperUtils.UnitSendMessage(callBack, jobj.toString());
        }

        @Override
        public void onPurchaseSuccess(String productId, String tgp) {
            JsonObject jobj = new JsonObject();
            jobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPaymentPurchaseSuccess");
            jobj.addProperty(CGWrapperUtils.PRODUCT_ID, productId);
            jobj.addProperty(CGWrapperUtils.THROUGH_CARGO, tgp);
            CGWrapperUtils.UnitSendMessage(callBack, jobj.toString());
        }

        @Override
        public void OnPurchaseSuccessWithOrderId(String productId, String providerOrderId) {
            JsonObject jobj = new JsonObject();
            jobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPurchaseSuccessWithOrderId");
            jobj.addProperty(CGWrapperUtils.PRODUCT_ID, productId);
            jobj.addProperty(CGWrapperUtils.PROVIDER_ORDER_ID, providerOrderId);
            CGWrapperUtils.UnitSendMessage(callBack, jobj.toString());
        }

        @Override
        public void onPurchaseError(CGError error) {
            JsonObject jobj = new JsonObject();
            jobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPaymentPurchaseError");
            jobj.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
            CGWrapperUtils.UnitSendMessage(callBack, jobj.toString());
        }

        @Override
        public void onCheckOnGoingSubScriptOrder(String orders) {
            LogUtil.terminal(LogUtil.LogType.d, null, "CGGoogleiabWrapper", "checkOngoingSubscripthonOrders：" + orders);
            String iapinfo = orders == null ? "" : orders;
            JsonObject jobj = new JsonObject();
            jobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onCheckOnGoingSubScriptOrder");
            jobj.addProperty(CGWrapperUtils.MESSAGE, iapinfo);
            CGWrapperUtils.UnitSendMessage(callBack, jobj.toString());
        }

        @Override
        public void onOrderInfoSuccess(String tgp, String productId) {
            JsonObject jobj = new JsonObject();
            jobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetThroughCargoSuccess");
            jobj.addProperty(CGWrapperUtils.THROUGH_CARGO, tgp);
            jobj.addProperty(CGWrapperUtils.PRODUCT_ID, productId);
            CGWrapperUtils.UnitSendMessage(callBack, jobj.toString());
        }

        @Override
        public void onOrderInfoError(CGError error) {
            JsonObject jobj = new JsonObject();
            jobj.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetThroughCargoError");
            jobj.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
            CGWrapperUtils.UnitSendMessage(callBack, jobj.toString());
        }
    }

    /**
     * One instance shared by setDelegate and startHelper, with no state of its own. As a static
     * field initializer, it is assigned when the class is initialized, before any static method
     * here can be called from outside.
     */
    private static GoogleiabDelegate delegate = new GoogleiabDelegate();

    /**
     * The no-argument overload has an empty body; the helper is only started by the two-argument
     * form above.
     */
    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void startHelper() {
    }
}
