/*
 * Describes the errors the SDK reports to the game as a code and a message, which toJsonString
 * turns into the JSON text the game receives. Fixed cases are shared constants, and
 * createUnKnowError makes a fresh one for any other code. extra and a PaymentError are optional
 * fields that toJsonString adds only when they are set.
 */
package com.caltanix.sdk;

import com.google.gson.JsonObject;

/**
 * An error the SDK reports to the game. The named instances are shared: extra and the payment
 * error are set on them just before they are handed on.
 */
public class CGError {

    /**
     * Codes in the 1000s concern the network, the 2000s the account server and the 3000s payment,
     * as their messages show.
     */
    public static final CGError FailToConnectInternet = new CGError(1001, "no network connection");
    public static final CGError FailedToConnectToAccountServer = new CGError(2001, "failed to connect to the account server");
    public static final CGError FailedToParseAccountResponse = new CGError(2002, "failed to parse the account server's response");
    public static final CGError FailedToConnectPaymentServer = new CGError(3001, "failed to connect to the payment server");
    public static final CGError FailedToParsePaymentResponse = new CGError(3002, "failed to parse the payment server's response");
    public static final CGError InvalidPaymentRequestData = new CGError(3003, "the payment server rejected the request");
    public static final CGError PaymentUnInitError = new CGError(3004, "payment is not configured");
    public static final CGError InitPaymentFailedUnLogin = new CGError(3005, "payment needs a signed-in user");
    public static final CGError InitGoogleIabFailed = new CGError(3006, "invalid product id list");
    public static final CGError PayProductListIsNullFormGame = new CGError(3007, "the game's product list is empty");
    public static final CGError InitAdyenPayFailed = new CGError(3008, "the payment helper is not started");
    public static final CGError UserNotLoggedIn = new CGError(3009, "user not logged in");
    public static final CGError PurchaseInValidParamsError = new CGError(3010, "invalid purchase parameters");
    public static final CGError PurchaseInValidProductIdError = new CGError(3011, "unknown product id");
    public static final CGError PayUserCanceled = new CGError(3012, "the user canceled the payment");
    public static final CGError PayGetStateDateError = new CGError(3013, "unknown payment state");

    private final int code;
    private final String msg;
    /**
     * Both stay on the object until set again, so a shared constant carries the last extra or
     * purchase given to it into every later report.
     */
    private String extra;
    private PaymentError paymentError;

    private CGError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * Returns a new instance on each call, so setting extra or a payment error on it touches no
     * shared constant.
     */
    public static CGError createUnKnowError(int code, String msg) {
        return new CGError(code, msg);
    }

    public int getErrCode() {
        return code;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setPaymentError(PaymentError paymentError) {
        this.paymentError = paymentError;
    }

    /**
     * E.g. PayUserCanceled with a PaymentError for product p1 and payload x gives
     * {"code":3012,"msg":"the user canceled the payment","product_id":"p1","payload":"x"}; when
     * extra is set it comes before product_id.
     */
    public String toJsonString() {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("msg", msg);
        if (extra != null) {
            json.addProperty("extra", extra);
        }
        if (paymentError != null) {
            json.addProperty("product_id", paymentError.productId);
            json.addProperty("payload", paymentError.payload);
        }
        return json.toString();
    }

    /**
     * The purchase an error belongs to.
     */
    public static class PaymentError {

        private final String productId;
        private final String payload;

        public PaymentError(String productId, String payload) {
            this.productId = productId;
            this.payload = payload;
        }
    }
}
