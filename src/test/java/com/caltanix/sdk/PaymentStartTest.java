/*
 * Checks the payment wrapper when startHelper has not succeeded: first with no user, then with a
 * user but no payment_server_url in the settings. canMakePurchases, the currency list and buy then
 * show that the helper stayed unstarted.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.caltanix.sdk.payment.xsolla.unity3d.CGXsollaPayWrapper;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The payment helper before any start: a JVM of its own, as the helper keeps its state.
 */
public class PaymentStartTest extends SdkTestCase {

    @Test
    public void startHelperNeedsASignedInUserAndAServerUrl() throws Exception {
        JSONObject settings = settings();
        // Removing payment_server_url is what makes the start fail with PaymentUnInitError once a
        // user is signed in.
        settings.getJSONObject("payment").getJSONObject("xsolla").remove("payment_server_url");
        CGSDK.initialize(activity, settings);
        CGXsollaPayWrapper.setDelegate(unity);

        CGXsollaPayWrapper.startHelper("[\"gem_100\"]", "USD");
        assertEquals(CGError.InitPaymentFailedUnLogin.getErrCode(), errorCode(awaitMessage("OnPaymentInitializeError")));

        login("u1");
        CGXsollaPayWrapper.startHelper("[\"gem_100\"]", "USD");
        assertEquals(CGError.PaymentUnInitError.getErrCode(), errorCode(awaitMessage("OnPaymentInitializeError")));
        assertFalse(CGXsollaPayWrapper.canMakePurchases());
        assertEquals("[]", CGXsollaPayWrapper.getSupportCurrencyList());

        CGXsollaPayWrapper.buy("gem_100", "cargo-1");
        // buy on the unstarted helper fails on the purchase callback with InitAdyenPayFailed's
        // code.
        assertEquals(CGError.InitAdyenPayFailed.getErrCode(), errorCode(awaitMessage("OnPaymentPurchaseError")));
    }
}
