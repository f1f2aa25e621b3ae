package com.caltanix.sdk.payment;

import android.content.Intent;

import com.google.gson.JsonObject;

import org.json.JSONObject;

/**
 * A payment adapter, created and initialized by CGPayment for an adapter name, e.g. "xsolla" ->
 * xsolla.CGXsollaHelper.
 */
public abstract class BasePaymentHelper {

    public abstract void initialize(JSONObject config) throws Exception;

    public abstract boolean canMakePurchases();

    /**
     * The BI fields of a purchase of the product.
     */
    protected abstract JsonObject createBaseDateToBiPayment(String productId, Object extra);

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public void onUserLogin(String uid) {
    }

    public void onUserLogout() {
    }
}
