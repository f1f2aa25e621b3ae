/*
 * Runs purchases through the payment wrapper end to end against a stub payment server under
 * Robolectric. start initializes, signs in u1 and starts the helper for two products in USD. buy
 * then opens the pay station for a result; awaitPayStation finds the server order whose
 * payment_token the intent carries. payStationResult hands a result back through
 * CGSDK.onActivityResult, as the game's Activity would. The tests check the stub's orders, calls
 * and rumEvents alongside the callback messages, so each one sees both what the game was told and
 * what the server recorded.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.caltanix.sdk.payment.xsolla.unity3d.CGXsollaPayWrapper;
import com.caltanix.sdk.unity3d.CGWrapperUtils;
import com.xsolla.android.payments.XPayments;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class PaymentTest extends SdkTestCase {

    /**
     * awaitPayStation asserts that the pay station was started with this request code, and
     * payStationResult returns its result under it.
     */
    private static final int RC_PAYSTATION = 999;

    /** Starts the SDK and the helper as the game does; answers the product array. */
    private JSONArray start(JSONObject settings) throws Exception {
        CGSDK.initialize(activity, settings);
        login("u1");
        CGXsollaPayWrapper.setDelegate(unity);
        CGXsollaPayWrapper.startHelper("[\"gem_100\",\"gem_500\"]", "USD");
        // The success message carries the product array as a JSON string under message.
        JSONArray products = new JSONArray(awaitMessage("OnPaymentInitializeSuccess").getString(CGWrapperUtils.MESSAGE));
        // The helper then looks for unfinished orders.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.calls.contains("/pay/cg_platform/unfinished_order/");
            }
        });
        settle();
        return products;
    }

    /** Waits for the pay station to open and answers the order it pays. */
    private JSONObject awaitPayStation() throws Exception {
        // Polls the shadow activity until an intent started for a result appears.
        ShadowActivity.IntentForResult started = waitFor(new Callable<ShadowActivity.IntentForResult>() {
            @Override
            public ShadowActivity.IntentForResult call() {
                return shadowOf(activity).getNextStartedActivityForResult();
            }
        });
        assertEquals(RC_PAYSTATION, started.requestCode);
        // The intent must carry the sandbox flag set to true under the test settings.
        assertTrue(started.intent.getBooleanExtra(XPayments.EXTRA_SANDBOX, false));
        // Orders are matched by payment_token, the value the intent carries; if no stored order
        // has it, the test fails.
        for (JSONObject order : server.orders.values()) {
            if (order.getString("payment_token").equals(started.intent.getStringExtra(XPayments.EXTRA_TOKEN))) {
                return order;
            }
        }
        throw new AssertionError("no order has the pay station's token");
    }

    /** The pay station's result, handed back by the game's Activity; null status: the stand-in's own. */
    private void payStationResult(XPayments.Status status) {
        Intent result = new Intent();
        // With no status extra and RESULT_CANCELED, the purchase ends as a user cancel, as the buy
        // test shows.
        if (status != null) {
            result.putExtra(XPayments.EXTRA_STATUS, status.name());
        }
        CGSDK.onActivityResult(RC_PAYSTATION, status == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }

    /** Buys the product, has the server mark its order paid, and hands back the pay station's result. */
    private JSONObject buyPaid(String productId, String payload, XPayments.Status status) throws Exception {
        CGXsollaPayWrapper.buy(productId, payload);
        JSONObject order = awaitPayStation();
        // The stub marks the order paid before the result arrives, so any later server check by
        // the SDK finds it paid.
        server.markPaid(order.getInt("provider_order_id"));
        payStationResult(status);
        return order;
    }

    @Test
    public void startHelperAnswersTheProductsInTheCurrency() throws Exception {
        // Before any start, the wrapper reports that it cannot buy.
        assertFalse(CGXsollaPayWrapper.canMakePurchases());
        JSONArray products = start(settings());
        assertEquals(2, products.length());
        assertEquals("gem_100", products.getJSONObject(0).getString("product_id"));
        // The second product, gem_500, is priced 4.99 in the requested USD.
        assertEquals("USD", products.getJSONObject(1).getString("price_currency_code"));
        assertEquals("4.99", products.getJSONObject(1).getString("price"));
        assertTrue(CGXsollaPayWrapper.canMakePurchases());
        // The supported currencies come back as a JSON array string, in the stub's order.
        assertEquals("[\"USD\",\"EUR\",\"JPY\"]", CGXsollaPayWrapper.getSupportCurrencyList());

        CGXsollaPayWrapper.startHelper("[]", "USD");
        // An empty array and text that is not JSON both fail with InitGoogleIabFailed. An array
        // holding only blank ids fails instead with PayProductListIsNullFormGame.
        assertEquals(CGError.InitGoogleIabFailed.getErrCode(), errorCode(awaitMessage("OnPaymentInitializeError")));
        CGXsollaPayWrapper.startHelper("not json", "USD");
        assertEquals(CGError.InitGoogleIabFailed.getErrCode(), errorCode(awaitMessage("OnPaymentInitializeError")));
        CGXsollaPayWrapper.startHelper("[\"\",\" \"]", "USD");
        assertEquals(CGError.PayProductListIsNullFormGame.getErrCode(), errorCode(awaitMessage("OnPaymentInitializeError")));
    }

    @Test
    public void buyCreatesAnOrderAndConfirmsItOncePaid() throws Exception {
        start(settings());

        CGXsollaPayWrapper.buy("gem_100", "cargo-1");
        JSONObject order = awaitPayStation();
        // The stub order holds gem_100's USD price, the currency, and the payload as
        // through_cargo.
        assertEquals("0.99", order.getString("amount"));
        assertEquals("USD", order.getString("currency"));
        assertEquals("cargo-1", order.getString("through_cargo"));
        // Handing back no status ends this purchase as a user cancel, and the helper can take the
        // next buy.
        payStationResult(null);
        assertEquals(CGError.PayUserCanceled.getErrCode(), errorCode(awaitMessage("OnPaymentPurchaseError")));

        // The three-argument buy adds a server id, which the order stores as appservid.
        CGXsollaPayWrapper.buy("gem_500", "server-2", "cargo-2");
        order = awaitPayStation();
        assertEquals("4.99", order.getString("amount"));
        assertEquals("server-2", order.getString("appservid"));
        // A buy while the pay station is open is dropped and leaves the open purchase as it is.
        CGXsollaPayWrapper.buy("gem_100", "server-3", "cargo-3");
        server.markPaid(order.getInt("provider_order_id"));
        payStationResult(XPayments.Status.COMPLETED);
        JSONObject success = awaitMessage("OnPurchaseSuccessWithOrderId");
        assertEquals("gem_500", success.getString(CGWrapperUtils.PRODUCT_ID));
        // On this path the game gets the stub's provider_order_id, and the order ends up confirmed
        // on the server.
        assertEquals(order.getString("provider_order_id"), success.getString(CGWrapperUtils.PROVIDER_ORDER_ID));
        assertTrue(order.getBoolean("confirmed"));

        CGXsollaPayWrapper.buy("gem_999", "cargo-3");
        // An id outside the list given to startHelper fails with PurchaseInValidProductIdError.
        assertEquals(CGError.PurchaseInValidProductIdError.getErrCode(), errorCode(awaitMessage("OnPaymentPurchaseError")));
    }

    @Test
    public void offlineGamesGetThePayloadBack() throws Exception {
        // is_offline_games sits at the top level of the settings.
        start(settings().put("is_offline_games", true));
        buyPaid("gem_100", "cargo-1", XPayments.Status.COMPLETED);
        // Offline games get OnPaymentPurchaseSuccess with the product id and the original payload,
        // not the order-id callback.
        JSONObject success = awaitMessage("OnPaymentPurchaseSuccess");
        assertEquals("gem_100", success.getString(CGWrapperUtils.PRODUCT_ID));
        assertEquals("cargo-1", success.getString(CGWrapperUtils.THROUGH_CARGO));
    }

    @Test
    public void paidUnconfirmedOrdersAreCompletedByHand() throws Exception {
        start(settings());
        // A null status after payment still ends the buy with an error and leaves the paid order
        // unconfirmed.
        JSONObject order = buyPaid("gem_100", "cargo-1", null);
        awaitMessage("OnPaymentPurchaseError");

        CGXsollaPayWrapper.tryCompleteUnFinishPayWithHands();
        JSONObject success = awaitMessage("OnPurchaseSuccessWithOrderId");
        assertEquals("gem_100", success.getString(CGWrapperUtils.PRODUCT_ID));
        // Here the game gets the order's cg_request_id as the order id, not the provider_order_id
        // that the direct path returns.
        assertEquals(order.getString("cg_request_id"), success.getString(CGWrapperUtils.PROVIDER_ORDER_ID));
        assertTrue(order.getBoolean("confirmed"));
    }

    @Test
    public void anOrderOfUnknownStateIsVerifiedByTheNextBuy() throws Exception {
        start(settings());
        // An UNKNOWN status ends the buy with PayGetStateDateError and leaves the paid order open.
        JSONObject order = buyPaid("gem_500", "cargo-1", XPayments.Status.UNKNOWN);
        assertEquals(CGError.PayGetStateDateError.getErrCode(), errorCode(awaitMessage("OnPaymentPurchaseError")));
        settle();

        // The next buy of the same product succeeds without a new order: exactly one order exists,
        // and the first one is now confirmed.
        CGXsollaPayWrapper.buy("gem_500", "cargo-2");
        assertEquals("gem_500", awaitMessage("OnPurchaseSuccessWithOrderId").getString(CGWrapperUtils.PRODUCT_ID));
        assertTrue(order.getBoolean("confirmed"));
        assertEquals(1, server.orders.size());
    }

    @Test
    public void productDetailsComeInTheCurrencyOrInUsd() throws Exception {
        start(settings());
        // EUR is in the supported list, so prices come in EUR. GBP is not in the list, so the
        // details fall back to USD.
        CGXsollaPayWrapper.obtainProductDetailsWithCurrency("EUR");
        JSONArray details = new JSONArray(awaitMessage("obtainProductDetailsWithCurrencySuccess").getString(CGWrapperUtils.MESSAGE));
        assertEquals("0.89", details.getJSONObject(0).getString("price"));

        CGXsollaPayWrapper.obtainProductDetailsWithCurrency("GBP");
        details = new JSONArray(awaitMessage("obtainProductDetailsWithCurrencySuccess").getString(CGWrapperUtils.MESSAGE));
        assertEquals("USD", details.getJSONObject(0).getString("price_currency_code"));

        server.stop();
        CGXsollaPayWrapper.obtainProductDetailsWithCurrency("CHF");
        // With the stub down, the failure comes on the Error callback as
        // FailedToParsePaymentResponse.
        assertEquals(CGError.FailedToParsePaymentResponse.getErrCode(), errorCode(awaitMessage("obtainProductDetailsWithCurrencyError")));
    }

    @Test
    public void signOutStopsPurchases() throws Exception {
        start(settings());
        // After sign-out, canMakePurchases is false and buy fails with UserNotLoggedIn, even
        // though the helper had started.
        CGSDK.onUserLogout();
        assertFalse(CGXsollaPayWrapper.canMakePurchases());
        CGXsollaPayWrapper.buy("gem_100", "cargo-1");
        assertEquals(CGError.UserNotLoggedIn.getErrCode(), errorCode(awaitMessage("OnPaymentPurchaseError")));
    }

    @Test
    public void processReportsReachRumOnlyWithTheDebugLog() throws Exception {
        JSONObject settings = settings();
        start(settings);
        CGXsollaPayWrapper.buy("gem_100", "cargo-1");
        awaitPayStation();
        payStationResult(null);
        awaitMessage("OnPaymentPurchaseError");
        settle();
        // Without enable_debug_log, no RUM event reaches the stub, even after settling.
        assertTrue(server.rumEvents.isEmpty());

        // The same settings object is changed, and the SDK and helper are started again with it.
        settings.getJSONObject("payment").getJSONObject("xsolla").put("enable_debug_log", true);
        start(settings);
        CGXsollaPayWrapper.buy("gem_100", "cargo-2");
        awaitPayStation();
        payStationResult(null);
        awaitMessage("OnPaymentPurchaseError");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Waits for the cancel step, then checks that the start step was also sent.
                // Matching on the list's text keeps the test independent of the event layout.
                return server.rumEvents.toString().contains("payment_buy_canceled");
            }
        });
        assertTrue(server.rumEvents.toString().contains("payment_buy_start"));
    }

    @Test
    public void aNetworkErrorMovesToTheNextPaymentUrl() throws Exception {
        // Binding port 0 and then closing the socket gives a local port with no listener.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        JSONObject settings = settings();
        // payment_url at the payment level points at that closed port.
        settings.getJSONObject("payment").put("payment_url", "http://127.0.0.1:" + closedPort + "/pay/");
        CGSDK.initialize(activity, settings);
        login("u1");
        CGXsollaPayWrapper.setDelegate(unity);
        CGXsollaPayWrapper.startHelper("[\"gem_100\"]", "USD");
        // The first start cannot connect and reports FailedToParsePaymentResponse. The second
        // start succeeds, so after the network error the helper moved on to another payment URL.
        assertEquals(CGError.FailedToParsePaymentResponse.getErrCode(), errorCode(awaitMessage("OnPaymentInitializeError")));

        CGXsollaPayWrapper.startHelper("[\"gem_100\"]", "USD");
        awaitMessage("OnPaymentInitializeSuccess");
    }
}
