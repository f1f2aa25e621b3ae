/*
 * Runs Xsolla in-app purchases as a single shared payment helper. initialize reads the config,
 * startHelper fetches prices for the game's product ids, buy asks the payment server for an order
 * and opens the Xsolla pay station, and onActivityResult confirms a completed payment through
 * consumeOrder. The current purchase travels between these asynchronous steps in shared fields:
 * product id, payload, amount, currency, request id, provider order id and server id. The canBuy
 * flag keeps a second purchase from starting while one is open. Orders the server still lists as
 * unfinished are kept per product and completed through the callback endpoint, and results reach
 * the game through CGPayment's delegate calls.
 */
package com.caltanix.sdk.payment.xsolla;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.payment.BasePaymentHelper;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.payment.CGPayment.PaymentClickType;
import com.caltanix.sdk.payment.CGPayment.ResultType;
import com.caltanix.sdk.payment.ListUtils;
import com.caltanix.sdk.payment.xsolla.bean.CurrencyDetail;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.rum.RumChannel;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGPaymentReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;
import com.xsolla.android.payments.XPayments;
import com.xsolla.android.payments.data.AccessToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.caltanix.sdk.ContextConstantUtils.IS_OFFLINE_GAMES;
import static com.caltanix.sdk.payment.CGPayment.ResultType.PAYINITFAIL;
import static com.caltanix.sdk.payment.CGPayment.ResultType.PAYINITSUCCESS;
import static com.caltanix.sdk.payment.CGPayment.ResultType.PURCHASEFAIL;
import static com.caltanix.sdk.payment.CGPayment.ResultType.PURCHASESUCCESS;
import static com.caltanix.sdk.payment.CGPayment.ResultType.PURCHASESUCCESSWITHPROVIDERID;
import static com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog.PAYMENT_MODULE;

/**
 * A Subclass which inherits BasePaymentHelper to extend the xsolla payment function
 */
public class CGXsollaHelper extends BasePaymentHelper {

    private static final String LOG_TAG = "CGXsollaHelper";

    /** xsolla version*/
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.0.0.0", 0);
    /**
     * Request code passed to startActivityForResult when the pay station opens. onActivityResult
     * acts only on results carrying this code, so both uses must stay the same value; any other
     * code is handled only by the superclass.
     */
    private static final int RC_PAYSTATION = 999;
    /**
     * The endpoint paths below are joined to the base URL with "%s%s" and no separator, so the
     * base must already end with "/". getPaymentServerUrl adds the slash only to the configured
     * payment_server_url, not to the URLs it takes from CGPayment.
     */
    private static final String UNFINISHED_ORDER = "cg_platform/unfinished_order/";
    private static final String PROVIDER_ORDER = "callback/xsolla/provider_order/";
    private static final String ENSURED_ORDER = "cg_platform/ensured_order/";
    private static final String PRODUCT_LIST = "cg_platform/product_list/";
    private static final String XSOLLA_CALLBACK = "callback/xsolla/";
    /**
     * Sent unchanged as the package_type parameter of the product list request.
     */
    private static final String PAYMENT_PACKAGE_TYPE = "79";

    /**
     * Set to true only when a product list request made without a detail delegate succeeds. buy
     * and canMakePurchases both require it. Nothing in this class sets it back to false.
     */
    private boolean mHelperStarted;
    private String mPaymentAppId;
    private String mPaymentServerUrl;
    /**
     * True once initialize has seen a non-empty app id together with a non-empty server URL.
     * startHelper refuses to run until then. Nothing in this class sets it back to false, so a
     * later initialize call with missing values keeps an earlier true.
     */
    private boolean mHelperInited = false;
    /**
     * Passed as the sandbox flag when the pay station intent is built. initialize forces it to
     * false when the runtime environment is "production", whatever the config says.
     */
    private boolean isTestModule = false;
    /**
     * Ids kept from the last startHelper call. They are sent as a JSON array in every product list
     * request, including the ones made by obtainProductDetailsWithCurrency.
     */
    private List<String> mProductIdsFromGame = null;
    private ArrayList<String> mCurrencyWhiteList = null;
    /**
     * Maps a product id to its price and currency in the currency last returned for it. buy
     * accepts only ids found here, and sendProcessParams reads amounts from it. Entries are added
     * or overwritten but never removed, so ids from earlier requests stay.
     */
    private HashMap<String, CurrencyDetail> mCurrencyDetails = new HashMap<>();
    /**
     * True while no purchase is in progress. compareAndSet is used both to set and to release it,
     * so releasing it twice, or releasing it when it was never taken, does nothing.
     */
    private AtomicBoolean canBuy = new AtomicBoolean(true);
    /**
     * Maps a product id to the server's unfinished-order object for the current uid. It is null
     * until the first unfinished-order response and is replaced as a whole on each response. Two
     * orders for the same product keep only the last one.
     */
    private ConcurrentHashMap<String, JSONObject> mUnfinishedProds;
    /**
     * The "products" object of the last product list response, keyed by currency code, each key
     * holding a JSON array of product entries. obtainProductDetailsWithCurrency answers from it
     * without a request when the currency is present.
     */
    private JSONObject mCacheCurrencyDetail = new JSONObject();
    /**
     * Set by onUserLogin and cleared by onUserLogout. buy needs it to be non-empty. It is sent as
     * uid in order requests, in unfinished-order requests, and to the delegate after consumeOrder.
     */
    private String mUid = null;
    /**
     * Enables the Facebook purchase log. The log_purchase block in the config overrides
     * send_facebook_purchase because it is read later.
     */
    private boolean mIsFacebookPurchase = false;
    /**
     * The currency_list array of the last product list response. getSupportCurrencyList returns
     * it.
     */
    private JSONArray mSupportCurrencys = null;

    protected String mBuyProductid = null;
    protected String mPayLoad = null;
    protected String mCurrency = null;
    /**
     * Starts as "0". buy replaces it and mCurrency with the cached price of the product being
     * bought, and the order request and BI data read both.
     */
    protected String mAmount = "0";
    /**
     * The provider_order_id from the last order response, stored as an int. onActivityResult turns
     * it into a string and passes it to consumeOrder as the order to confirm.
     */
    protected int mProviderId = 0;
    /**
     * Set to a new UUID by buy and sent with the order request. The order response then replaces
     * it with the server's cg_request_id, which later events and consumeOrder use.
     */
    protected String mRequestId;
    protected String mRequestServerId = null;

    // uid white list from config; facebook purchase log is reported only for these uids
    private String mFbLogPurchaseTestList = null;

    /**
     * Filled lazily from CGPayment.getInstance() by initialize, startHelper, consumeOrder and
     * callBackToCaller. buy and onActivityResult use it without doing so, so one of the first two
     * must have run before them.
     */
    protected CGPayment mCGPayment;

    /**
     * Created eagerly, so every caller of getInstance shares this one object and all of the
     * purchase state above.
     */
    private static final CGXsollaHelper instance = new CGXsollaHelper();

    /**
     * For object instantiation
     *
     * @return
     */
    public static CGXsollaHelper getInstance() {
        return instance;
    }

    // dynamic switch
    private boolean mIsDebug = false;

    /**
     * Reads the module config, where payment_app_id is required. getString throws JSONException
     * when that key is missing, which leaves initialize before any other field is set. The
     * remaining keys are optional and only override defaults. The method is synchronized, so two
     * calls cannot interleave their field writes. It ends by marking the helper initialized only
     * when an app id and a resolvable server URL are both present.
     */
    @Override
    public synchronized void initialize(JSONObject config) throws Exception {

        // module version reported
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());

        mPaymentAppId = config.getString("payment_app_id");
        if (config.has("payment_server_url")) {
            this.mPaymentServerUrl = config.getString("payment_server_url");
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("CGXsollaHelper config:%s", config.toString())).build());

        if (config.has("is_test_module")) {
            isTestModule = config.getBoolean("is_test_module");
        }
        // The environment check comes after the config read, so production always gets a
        // non-sandbox pay station.
        if ("production".equals(RuntimeConstantsUtils.getEnvironment())) {
            isTestModule = false;
        }

        if (config.has("enable_debug_log")) {
            mIsDebug = config.getBoolean("enable_debug_log");
        }

        if (config.has("send_facebook_purchase")) {
            mIsFacebookPurchase = config.getBoolean("send_facebook_purchase");
        }

        // When a facebook block is present its "enable" is required, since getBoolean throws
        // without it and the exception leaves initialize. white_list is kept as the array's JSON
        // text, so that isSendFbPurchaseLog can match quoted uids by substring.
        if (config.has("log_purchase")) {
            JSONObject jsonObject = config.getJSONObject("log_purchase");
            if (jsonObject.has("facebook")) {
                JSONObject fbsetdata = jsonObject.getJSONObject("facebook");
                mIsFacebookPurchase = fbsetdata.getBoolean("enable");
                if (fbsetdata.has("white_list")) {
                    mFbLogPurchaseTestList = fbsetdata.getJSONArray("white_list").toString();
                }
            }
        }

        // An empty array leaves mCurrencyWhiteList null rather than an empty list.
        if (config.has("currency_white_list")) {
            JSONArray currencyArray = config.getJSONArray("currency_white_list");
            if (currencyArray != null && currencyArray.length() > 0) {
                mCurrencyWhiteList = new ArrayList<String>(currencyArray.length());
                for (int i = 0; i < currencyArray.length(); i++) {
                    mCurrencyWhiteList.add(currencyArray.getString(i));
                }
            }
        }

        if (mCGPayment == null) {
            mCGPayment = CGPayment.getInstance();
        }

        // fail fast when mCGPayment is null
        if (mCGPayment == null) {
            throw new IllegalArgumentException(String.format(Locale.getDefault(),
                    "CGPayment is null,%s", CGError.FailedToConnectPaymentServer.toJsonString()));
        }

        // getPaymentServerUrl is checked instead of mPaymentServerUrl, so a URL supplied by
        // CGPayment is enough even without payment_server_url in the config.
        if (!TextUtils.isEmpty(mPaymentAppId) && !TextUtils.isEmpty(getPaymentServerUrl())) {
            mHelperInited = true;
        }
    }

    /**
     * Picks the base URL in this order: CGPayment's payment URL, then the configured
     * payment_server_url, then CGPayment's first-domain URL, and "" when all are empty. Callers
     * treat "" as no server. A configured value without a trailing slash gets one, and the field
     * keeps it, so later calls skip the append.
     */
    private String getPaymentServerUrl() {

        if (!TextUtils.isEmpty(CGPayment.getInstance().getPaymentUrl())) {
            return CGPayment.getInstance().getPaymentUrl();
        }

        if (!TextUtils.isEmpty(mPaymentServerUrl)) {
            if (!mPaymentServerUrl.endsWith("/")) {
                mPaymentServerUrl += "/";
            }
            return mPaymentServerUrl;
        }

        if (!TextUtils.isEmpty(CGPayment.getInstance().getPaymentFirstDomainUrl())) {
            return CGPayment.getInstance().getPaymentFirstDomainUrl();
        }
        return "";
    }

    /**
     * The pay status
     *
     * @return
     */
    @Override
    @ApiAnnotation(clazz = "CGXsollaHelper")
    public boolean canMakePurchases() {

        // Both parts are needed: the product list has arrived, and a user id came from
        // onUserLogin. A logout makes this false again even though the helper stays started.
        return mHelperStarted && !TextUtils.isEmpty(mUid);
    }


    @Override
    protected JsonObject createBaseDateToBiPayment(String productId, Object extra) {
        try {
            String amount = mAmount;
            String currency = mCurrency;

            JsonObject baseInfo = new JsonObject();
            // required fields start
            baseInfo.addProperty("amount", amount == null ? "" : amount);
            baseInfo.addProperty("currency", currency == null ? "" : currency);
            baseInfo.addProperty("iap_product_id", productId == null ? "" : productId);
            baseInfo.addProperty("iap_product_name", productId == null ? "" : productId);
            baseInfo.addProperty("iap_product_type", "inapp");
            baseInfo.addProperty("payment_processor", "xsollaiap");
            baseInfo.addProperty("is_test", 0);
            // required fields end

            return CGPayment.getInstance().createBaseDateToBiPayment(baseInfo);
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        return new JsonObject();
    }

    /**
     * Adds purchase fields to the server's "data" object and returns that same object. Amount,
     * currency, product and title come from the current purchase fields, not from the data.
     * is_test must be a boolean in the data and is rewritten as 1 or 0; if it is missing,
     * getBoolean throws and a new empty JSONObject is returned instead of the partly filled one.
     */
    private JSONObject createBiJson(JSONObject data) {
        try {
            data.put("type", "xsolla");
            data.put("title", mProviderId);
            data.put("product_type", "inapp");
            data.put("iap_product_id", mBuyProductid);
            data.put("payment_processor", "xsollaiap");
            data.put("real_amount", mAmount);
            data.put("real_currency", mCurrency);
            data.put("iap_product_name", mBuyProductid);
            data.put("is_test", data.getBoolean("is_test") ? 1 : 0);

            return data;
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        return new JSONObject();
    }

    /**
     * send the request of payment parameters to the server and set up pay server
     */
    @ApiAnnotation(clazz = "CGXsollaHelper")
    public void startHelper(final List<String> productIdsFromGame, final String currency) {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("startHelper").logs("CGXsolla startHelper Called.").build());
        if (mCGPayment == null) {
            mCGPayment = CGPayment.getInstance();
        }
        // remove the invalid productId
        ListUtils.removeEmptyStrings(productIdsFromGame);

        // check product list is valid
        if (productIdsFromGame == null || productIdsFromGame.isEmpty()) {
            mCGPayment.sendResultToDelegate(PAYINITFAIL, CGError.PayProductListIsNullFormGame);
            return;
        }

        // check whether network is available
        if (!SystemUtil.isNetworkConnected()) {
            mCGPayment.sendResultToDelegate(PAYINITFAIL, CGError.FailToConnectInternet);
            return;
        }

        // check whether user is logined
        UserInfo session = ContextConstantUtils.getCurrentUser();

        if (session == null) {
            CGError errorMsg = CGError.InitPaymentFailedUnLogin;
            mCGPayment.sendResultToDelegate(PAYINITFAIL, errorMsg);
            return;
        }
        if (!mHelperInited) {
            CGError cgError = CGError.PaymentUnInitError;
            mCGPayment.sendResultToDelegate(PAYINITFAIL, cgError);
            return;
        }

        // Stored before the request is queued, because requestProductIdsInfo builds its
        // product_ids parameter from this field.
        this.mProductIdsFromGame = productIdsFromGame;
        mCGPayment.addThreadPool(new Runnable() {
            @Override
            public void run() {
                requestProductIdsInfo(currency, null);
            }
        });

    }

    /**
     * pay with cargo
     *
     * @param productid  Id of product
     * @param throughCargo   payload
     */
    @ApiAnnotation(clazz = "CGXsollaHelper")
    public void buy(String productid, String throughCargo) {

        // Passes a null server id, which requestXsollaOrderId sends as an empty appservid.
        buy(productid, null, throughCargo);

    }

    /**
     * send consumption purchase
     *
     * @param productid
     * @param serverId        Server ID
     * @param throughCargo Payload
     */
    @ApiAnnotation(clazz = "CGXsollaHelper")
    public void buy(final String productid, final String serverId, final String throughCargo) {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("buy").logs(String.format("buy params: productid-%s,serverid-%s,payload-%s", productid, serverId != null ? serverId : "", throughCargo != null ? throughCargo : "")).build());

        if (!mHelperStarted) {
            CGError cgError = CGError.InitAdyenPayFailed;
            cgError.setPaymentError(new CGError.PaymentError(productid, throughCargo));
            mCGPayment.sendResultToDelegate(PURCHASEFAIL, cgError);
            sendProcessParams("payment_buy_start_fail", productid, throughCargo, serverId, "", PaymentClickType.error, "", "", cgError);
            return;
        }

        if (TextUtils.isEmpty(mUid)) {
            CGError cgError = CGError.UserNotLoggedIn;
            cgError.setPaymentError(new CGError.PaymentError(productid, throughCargo));
            mCGPayment.sendResultToDelegate(PURCHASEFAIL, cgError);
            sendProcessParams("payment_buy_start_fail", productid, throughCargo, serverId, "", PaymentClickType.error, "", "", cgError);
            return;
        }

        if (TextUtils.isEmpty(productid)) {

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("buy").logs("buy error: currency is null or productid is null").build());
            CGError cgError = CGError.PurchaseInValidParamsError;
            cgError.setPaymentError(new CGError.PaymentError(productid, throughCargo));
            mCGPayment.sendResultToDelegate(PURCHASEFAIL, cgError);
            sendProcessParams("payment_buy_start_fail", productid, throughCargo, serverId, "", PaymentClickType.error, "", "", cgError);
            return;
        }

        // mCurrencyDetails holds only ids that came back from a product list request, so an id the
        // server did not price falls through to PurchaseInValidProductIdError below.
        if (mCurrencyDetails != null && mCurrencyDetails.containsKey(productid)) {
            // A buy that arrives while the guard is held only logs an error. The game gets no
            // delegate callback and no process event for it.
            if (!canBuy.get()) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "error : duplicate call buy api !!!");
                return;
            }

            // These fields are read later by async callbacks and onActivityResult, so they are
            // set only once the guard has let this purchase through.
            mRequestServerId = serverId;

            mBuyProductid = productid;

            mPayLoad  = throughCargo;

            // ensure the unfinished order
            if (mUnfinishedProds != null && mUnfinishedProds.containsKey(productid)) {
                JSONObject unFinishProdObj = mUnfinishedProds.get(productid);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("buy").logs("buy call unfinish order:" + productid).build());
                requestXsollaFinishUnPay(unFinishProdObj, true);
                return;
            }

            // Price and currency come from the cache filled by the product list request, which
            // must have priced this id to reach this branch.
            CurrencyDetail detail = mCurrencyDetails.get(productid);
            mAmount = detail.getPrice();
            mCurrency = detail.getCurrency();

            // canBuy is the guard against a second purchase. It goes false here, before the order
            // request is queued. It goes back to true on a failed order response or order error, on
            // the pay station result, in consumeOrder's callbacks, and on a failed product list or
            // unfinished-order request. Any new exit path from a purchase must also set it back,
            // or every later buy() is dropped at the check above.
            canBuy.compareAndSet(true, false);

            // A fresh UUID per purchase. requestXsollaOrderId sends it and then replaces it with
            // the id the server returns.
            mRequestId = DeviceUtils.createUuid();

            // The order request runs on CGPayment's thread pool. It reads the purchase fields set
            // above rather than this call's arguments.
            mCGPayment.addThreadPool(new Runnable() {
                @Override
                public void run() {
                    sendProcessParams("payment_buy_start", productid, throughCargo, serverId, "", PaymentClickType.normal, mRequestId, "", null);
                    requestXsollaOrderId();
                }
            });

        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("buy").logs("buy error: currency is null or productid is null").build());
            CGError cgError = CGError.PurchaseInValidProductIdError;
            cgError.setPaymentError(new CGError.PaymentError(productid, throughCargo));
            mCGPayment.sendResultToDelegate(PURCHASEFAIL, cgError);
            sendProcessParams("payment_buy_start_fail", productid, throughCargo, serverId, "", PaymentClickType.error, "", "", cgError);
            return;
        }

    }

    /**
     * Completes an order the server still lists as unfinished by posting its provider_order_id,
     * appid and product_id to the callback endpoint. orderInfo must carry product_id,
     * through_cargo, cg_request_id, provider_order_id, appid and uid. isBuy is true only when buy
     * triggered the call, and only then does the handler release the guard. On success the game
     * gets the order's own uid, BI data is sent, and the product leaves mUnfinishedProds.
     */
    private void requestXsollaFinishUnPay(final JSONObject orderInfo, final boolean isBuy) {
        if (null == orderInfo) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "requestXsollaFinishUnPay error: params null error.");
            return;
        }

        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "requestXsollaFinishUnPay Called");
        String requestId = "";
        String throughCargo = "";
        String productId = "";
        // These reads feed only the start event. If a key is missing, the locals after it stay ""
        // and the method carries on. The pool task then reads the keys again; a missing key throws
        // there and is caught, so no request is sent.
        try {
            requestId = orderInfo.getString("cg_request_id");
            throughCargo = orderInfo.getString("through_cargo");
            productId = orderInfo.getString("product_id");
            sendProcessParams("payment_verification_start", productId, throughCargo, "", "", PaymentClickType.error, requestId, "", null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // check payment server url is valid
        String paymentUrl = getPaymentServerUrl();
        if (TextUtils.isEmpty(paymentUrl)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("requestXsollaFinishUnPay").eTag("payment-server-to-sdk-callback-buy").logs("requestXsollaOrderId PaymentServerUrl is null ").build());

            CGError cgError = CGError.InvalidPaymentRequestData;
            cgError.setExtra("requestXsollaOrderId PaymentServerUrl is null ");
            cgError.setPaymentError(new CGError.PaymentError(productId, throughCargo));
            sendProcessParams("payment_verification_fail", productId, throughCargo, "", "", PaymentClickType.error, requestId, "", cgError);
            return;
        }

        mCGPayment.addThreadPool(new Runnable() {
            @Override
            public void run() {

                try {

                    final String prodid = orderInfo.getString("product_id");
                    final String payload = orderInfo.getString("through_cargo");
                    final String requestid = orderInfo.getString("cg_request_id");

                    String url = String.format("%s%s", paymentUrl, XSOLLA_CALLBACK);
                    HashMap<String, String> parameters = new HashMap<>();

                    parameters.put("provider_order_id", orderInfo.getString("provider_order_id"));
                    parameters.put("appid", orderInfo.getString("appid"));
                    parameters.put("product_id", prodid);

                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("requestXsollaFinishUnPay").logs(String.format("url:%s,requestXsollaFinishUnPay parameters = %s", url, parameters.toString())).build());
                    CGJsonRequest request = new CGJsonRequest(url, parameters, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "requestXsollaFinishUnPay response:" + response);
                            if (response == null) {
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("requestXsollaFinishUnPay").logs("requestXsollaFinishUnPay response is null").build());
                                CGError cgError = CGError.InvalidPaymentRequestData;
                                cgError.setExtra("requestXsollaFinishUnPay response is null");
                                sendProcessParams("payment_verification_fail", prodid, payload, "", "", PaymentClickType.error, requestid, "", cgError);
                                return;
                            }

                            try {
                                int status = response.getInt("status");
                                // "data" is read before the status check, so a rejection response
                                // without "data" ends in the parse-failure branch below instead of
                                // the rejection branch.
                                JSONObject data = response.getJSONObject("data");
                                // Status 0 means the server rejected the order. Its reason goes
                                // into the error, and the data's product_id and through_cargo are
                                // required to build it.
                                if (status == 0) {
                                    CGError cgError = CGError.InvalidPaymentRequestData;
                                    cgError.setExtra(response.getString("reason"));
                                    cgError.setPaymentError(new CGError.PaymentError(data.getString("product_id"), data.getString("through_cargo")));
                                    sendProcessParams("payment_verification_fail", prodid, payload, "", "", PaymentClickType.error, requestid, "", cgError);
                                    mCGPayment.sendResultToDelegate(PURCHASEFAIL, cgError);
                                    return;
                                }

                                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "orderInfo:" + requestid);
                                // The success callback carries the uid stored in the order, not
                                // the current user.
                                final String orderUid = orderInfo.getString("uid");

                                // set state
                                if(IS_OFFLINE_GAMES){
                                    mCGPayment.sendResultToDelegateWithFpid(orderUid, PURCHASESUCCESS, prodid, payload);
                                }else{
                                    mCGPayment.sendResultToDelegateWithFpid(orderUid, PURCHASESUCCESSWITHPROVIDERID, prodid, requestid);

                                }

                                if (mCGPayment != null) {
                                    mCGPayment.sendBiPayment(prodid, data.getString("uuid"), payload, createBiJson(data), null);
                                }

                                // if exist delete unfinish order
                                if (mUnfinishedProds != null && mUnfinishedProds.containsKey(prodid)) {
                                    // Removing the entry lets the next buy of this product create
                                    // a new order instead of taking the unfinished-order path
                                    // again.
                                    mUnfinishedProds.remove(prodid);
                                }

                                sendProcessParams("payment_buy_success", prodid, payload, mRequestServerId, "", PaymentClickType.normal, mRequestId, "", null);

                            } catch (Exception e) {
                                e.printStackTrace();
                                CGError cgError = CGError.FailedToParsePaymentResponse;
                                cgError.setExtra(e.getLocalizedMessage());
                                cgError.setPaymentError(new CGError.PaymentError(mBuyProductid, mPayLoad));
                                mCGPayment.sendResultToDelegate(PURCHASEFAIL, cgError);
                            } finally {
                                // Runs after a parsed, rejected or failed response. A null
                                // response returns earlier and skips this release.
                                if (isBuy) {
                                    canBuy.compareAndSet(false, true);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("requestProductIdsInfo").eTag("requestProductIdsInfo").eventParams(parameters.toString()).logs("Send request failed, try to re-send\n,detail:" + error.getMessage()).build());

                            if (isBuy) {
                                canBuy.compareAndSet(false, true);
                            }
                            CGPayment.getInstance().retryCheckPaymentDomain();
                        }
                    });

                    // The auth value is built from the parameter map after all entries are in it.
                    request.setAuth(EncryptionUtils.makeSignatureV3(parameters));

                    NetworkUtils.add(request);
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // The superclass sees every result first, including those with other request codes.
        super.onActivityResult(requestCode, resultCode, intent);

        if (RC_PAYSTATION == requestCode) {
            // The guard is released for every pay station outcome before the status is examined,
            // so for a completed payment a new buy may start while consumeOrder is still waiting
            // for its response.
            canBuy.compareAndSet(false, true);
            // A missing intent is reported to the game as a user cancel. The unfinished-order list
            // is then refreshed in check-only mode, so if the payment did go through, the next buy
            // of that product completes the order instead of charging again.
            if (intent == null) {
                CGError cgError = CGError.PayUserCanceled;
                cgError.setPaymentError(new CGError.PaymentError(mBuyProductid, mPayLoad));
                cgError.setExtra("intent is null");
                sendProcessParams("payment_buy_fail", mBuyProductid, mPayLoad, mRequestServerId, "", PaymentClickType.normal, mRequestId, "", cgError);
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, cgError);

                tryCompleteUnFinishPayWithHands(true);
                return;

            }

            XPayments.Result result = XPayments.Result.fromResultIntent(intent);
            XPayments.Status status = result.getStatus();
            // A cancelled or unknown status reports PURCHASEFAIL. Only the unknown status also
            // refreshes the unfinished-order list, since the outcome of the payment is then not
            // known. A status other than the three handled here produces no callback.
            if (XPayments.Status.CANCELLED.equals(status)) {
                CGError cgError = CGError.PayUserCanceled;
                cgError.setPaymentError(new CGError.PaymentError(mBuyProductid, mPayLoad));
                mCGPayment.sendResultToDelegate(PURCHASEFAIL, cgError);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("onActivityResult").errorCode(cgError.getErrCode()).logs(cgError.toJsonString()).build());
                sendProcessParams("payment_buy_canceled", mBuyProductid, mPayLoad, mRequestServerId, "", PaymentClickType.normal, mRequestId, "", cgError);
            } else if (XPayments.Status.UNKNOWN.equals(status)) {
                CGError cgError = CGError.PayGetStateDateError;
                cgError.setExtra("XPayments.Status.UNKNOWN");
                cgError.setPaymentError(new CGError.PaymentError(mBuyProductid, mPayLoad));
                mCGPayment.sendResultToDelegate(PURCHASEFAIL, cgError);
                sendProcessParams("payment_buy_fail", mBuyProductid, mPayLoad, mRequestServerId, "", PaymentClickType.normal, mRequestId, "", cgError);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("onActivityResult").errorCode(cgError.getErrCode()).logs(cgError.toJsonString()).build());

                // try finish order
                tryCompleteUnFinishPayWithHands(true);

            } else if (XPayments.Status.COMPLETED.equals(status)) {
                // call back service
                consumeOrder(mUid, mBuyProductid, String.valueOf(mProviderId), mPayLoad, mRequestId, true);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("onActivityResult").logs(String.format("xsolla pay success: productid(%s),payload(%s)", mBuyProductid, mPayLoad)).build());
            }
        }
    }

    /**
     * Callback for obtainProductDetailsWithCurrency. onSuccess receives a raw JSON array of
     * product entries for one currency, and onError receives a parse or network error.
     */
    public interface ProductDetailDelegate {

        void onSuccess(JSONArray productDetails);

        void onError(CGError error);
    }

    /**
     * Requests prices for mProductIdsFromGame in the given currency, sending the default locale's
     * country. Without a delegate it is the startup path: success reports PAYINITSUCCESS with the
     * product array, starts the helper and finishes pending orders. With a delegate, parse and
     * network errors go only to the delegate, but a null or rejected response still reports
     * PAYINITFAIL to the game. The request is queued directly, so the caller's thread builds it.
     */
    private void requestProductIdsInfo(final String currency, final ProductDetailDelegate detailDelegate) {

        HashMap<String, String> parameters = new HashMap<>();
        final CGError paramsError = CGError.PurchaseInValidParamsError;
        String url = String.format("%s%s", getPaymentServerUrl(), PRODUCT_LIST);

        parameters.put("appid", mPaymentAppId);

        final String country = Locale.getDefault().getCountry();

        parameters.put("country", country);
        parameters.put("currency", TextUtils.isEmpty(currency) ? "" : currency);
        parameters.put("package_type", PAYMENT_PACKAGE_TYPE);
        parameters.put("product_ids", new JSONArray(mProductIdsFromGame).toString());


        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("requestProductIdsInfo").logs(String.format("url:%s,requestProductIdsInfo parameters = %s", url, parameters.toString())).build());

        CGJsonRequest request = new CGJsonRequest(url, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "requestProductIdsInfo response:" + response);
                if (response == null) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("requestProductIdsInfo").logs("requestProductIdsInfo response is null").build());
                    CGError errorMsg = CGError.InvalidPaymentRequestData;
                    errorMsg.setExtra("requestProductIdsInfo response is null");
                    paramsError.setPaymentError(new CGError.PaymentError(mBuyProductid, mPayLoad));
                    mCGPayment.sendResultToDelegate(PAYINITFAIL, errorMsg);
                    return;
                }

                try {
                    final int status = response.getInt("status");
                    if (status == 0) {
                        CGError errorMsg = CGError.InvalidPaymentRequestData;
                        errorMsg.setExtra(response.getString("reason"));
                        paramsError.setPaymentError(new CGError.PaymentError(mBuyProductid, mPayLoad));
                        mCGPayment.sendResultToDelegate(PAYINITFAIL, errorMsg);
                        return;
                    }

                    final JSONObject data = response.getJSONObject("data");
                    if (data.has("currency_list")) {
                        mSupportCurrencys = data.getJSONArray("currency_list");
                    }

                    if (data.has("products")) {
                        mCacheCurrencyDetail = data.getJSONObject("products");
                    }

                    // With no currency given, the server decides by country. The data maps the
                    // country code to a currency, for example "US" to "USD", and that currency
                    // then selects the product array. A missing country key throws and ends in the
                    // parse-failure branch.
                    String currencyLocal = currency;
                    if (TextUtils.isEmpty(currencyLocal)) {
                        currencyLocal = data.getString(country);
                    }

                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logLevel(CGLog.LogLevel.d).methodName("requestProductIdsInfo").logs(String.format("requestProductIdsInfo jsonObject = %s", data.toString())).build());

                    JSONArray array = null;
                    // A currency the server did not return falls back to the "USD" array. With
                    // org.json, getJSONArray throws when "USD" is missing too, which also ends in
                    // the parse-failure branch.
                    if (mCacheCurrencyDetail != null && mCacheCurrencyDetail.has(currencyLocal)) {
                        array = mCacheCurrencyDetail.getJSONArray(currencyLocal);
                    }
                    // if not get array and using default display USD
                    if (array == null) {
                        array = mCacheCurrencyDetail.getJSONArray("USD");

                    }

                    if (array == null) // fall back to an empty list
                    {
                        array = new JSONArray();
                    }

                    // Each entry needs price_currency_code, currency_label, product_id, type and
                    // price. A missing field stops the loop with an exception, but the entries
                    // already put stay cached.
                    for (int i = 0, len = array.length(); i < len; i++) {
                        JSONObject detail = array.getJSONObject(i);
                        String productId = detail.getString("product_id");
                        CurrencyDetail currencyDetail = new CurrencyDetail(
                                detail.getString("price_currency_code"),
                                detail.getString("currency_label"),
                                productId,
                                detail.getString("type"),
                                detail.getString("price")
                        );
                        // This shared cache is what buy prices from. A delegate query for another
                        // currency overwrites the prices of the products it returns, so later
                        // purchases of those products use that currency.
                        mCurrencyDetails.put(productId, currencyDetail);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("requestProductIdsInfo detail = %s", detail.toString())).build());
                    }

                    // if call back with api that return product detail to game
                    if (detailDelegate != null) {
                        detailDelegate.onSuccess(array);
                        return;
                    }

                    mCGPayment.sendResultToDelegate(PAYINITSUCCESS, array.toString());
                    mHelperStarted = true;

                    // Passing false makes the lookup finish every unfinished order it finds, with
                    // isBuy false so the guard is not touched.
                    tryCompleteUnFinishPayWithHands(false);
                } catch (Exception e) {
                    e.printStackTrace();
                    CGError cgError = CGError.FailedToParsePaymentResponse;
                    cgError.setExtra(e.getLocalizedMessage());
                    if (detailDelegate != null) {
                        detailDelegate.onError(cgError);
                        return;
                    }
                    cgError.setPaymentError(new CGError.PaymentError(mBuyProductid, mPayLoad));
                    mCGPayment.sendResultToDelegate(PAYINITFAIL, cgError);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Released for both callers of this request, whether or not a purchase holds the
                // guard.
                canBuy.compareAndSet(false, true);
                error.printStackTrace();
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("requestProductIdsInfo").eTag("requestProductIdsInfo").eventParams(parameters.toString()).logs("Send request failed, try to re-send\n,detail:" + error.getMessage()).build());
                CGPayment.getInstance().retryCheckPaymentDomain();
                CGError cgError = CGError.FailedToParsePaymentResponse;
                cgError.setExtra(error.getLocalizedMessage());
                if (detailDelegate != null) {
                    detailDelegate.onError(cgError);
                    return;
                }

                cgError.setPaymentError(new CGError.PaymentError(mBuyProductid, mPayLoad));
                mCGPayment.sendResultToDelegate(PAYINITFAIL, cgError);

            }
        });

        request.setAuth(EncryptionUtils.makeSignatureV3(parameters));

        NetworkUtils.add(request);
    }

    // try to complete unfinished order private if has unfinish order
    public void tryCompleteUnFinishPayWithHands(final boolean onlycheck) {
        mCGPayment.addThreadPool(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> parameters = new HashMap<>();
                final CGError paramsError = CGError.PurchaseInValidParamsError;
                String url = String.format("%s%s", getPaymentServerUrl(), UNFINISHED_ORDER);

                parameters.put("appid", mPaymentAppId);
                parameters.put("uid", mUid);

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("tryCompleteUnFinishPayWithHands").logs(String.format("url:%s,tryCompleteUnFinishPayWithHands parameters = %s", url, parameters.toString())).build());

                CGJsonRequest request = new CGJsonRequest(url, parameters, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject data) {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "tryCompleteUnFinishPayWithHands response:" + data);
                        if (data == null) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("tryCompleteUnFinishPayWithHands").logs("tryCompleteUnFinishPayWithHands response is null").build());
                            return;
                        }

                        try {
                            int status = data.getInt("status");
                            // A rejection is only logged here; the game is not told and the
                            // existing map is left as it was.
                            if (status == 0) {
                                CGError.InvalidPaymentRequestData.setExtra(data.getString("reason"));
                                paramsError.setPaymentError(new CGError.PaymentError(mBuyProductid, mPayLoad));
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("tryCompleteUnFinishPayWithHands").logs("tryCompleteUnFinishPayWithHands response is " + data.toString()).build());
                                return;
                            }

                            JSONArray array = data.getJSONArray("data");
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("tryCompleteUnFinishPayWithHands").logs(String.format(Locale.getDefault(), "tryCompleteUnFinishPayWithHands  %s", array.toString())).build());
                            int length = array.length();
                            // The map is replaced by a new instance on every successful response.
                            // An empty server list therefore leaves an empty map rather than null,
                            // and orders known before are dropped.
                            if (mUnfinishedProds != null && mUnfinishedProds.size() > 0) {
                                mUnfinishedProds.clear();
                                mUnfinishedProds = null;
                            }

                            mUnfinishedProds = new ConcurrentHashMap<>(length);
                            for (int i = 0; i < length; ++i) {
                                JSONObject prodInfo = array.getJSONObject(i);
                                // Keyed by product id, so two unfinished orders for one product
                                // keep only the later one.
                                mUnfinishedProds.put(prodInfo.getString("product_id"), prodInfo);
                                if (!onlycheck) {
                                    requestXsollaFinishUnPay(prodInfo, false);
                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            CGError cgError = CGError.FailedToParsePaymentResponse;
                            cgError.setExtra(e.getLocalizedMessage());
                            paramsError.setPaymentError(new CGError.PaymentError(mBuyProductid, mPayLoad));
                            mCGPayment.sendResultToDelegate(PAYINITFAIL, cgError);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        canBuy.compareAndSet(false, true);
                        error.printStackTrace();
                        CGPayment.getInstance().retryCheckPaymentDomain();
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("requestProductIdsInfo").eTag("requestProductIdsInfo").eventParams(parameters.toString()).logs("Send request failed, try to re-send\n,detail:" + error.getMessage()).build());
                    }
                });
                request.setAuth(EncryptionUtils.makeSignatureV3(parameters));
                NetworkUtils.add(request);

            }
        });


    }

    // fb log purchase
    private void sendPurchaseLogToFacebook(String productId, String amount, String currency) {

        if (isSendFbPurchaseLog()) {
            try {
                // call FB report function
                ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.social.facebook.CGFacebookHelper",
                        "logPurchase",
                        new Class[]{String.class, String.class, HashMap.class},
                        new Object[]{amount, currency, new HashMap<String, String>()});
            } catch (Exception e) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("sendPurchaseLogToFacebook").eTag("payment-sdk-to-game-callback-buy").eventParams(productId).logs(String.format("CGFacebookHelper module not support(%s)", e.fillInStackTrace())).build());
            }
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("sendPurchaseLogToFacebook").eTag("payment-sdk-to-game-callback-buy").eventParams(productId).logs("isSendFbPurchaseLog false").build());
        }

    }

    /**
     * Both conditions are needed: the feature is enabled and a white list was configured. The uid
     * comes from the current session, with "" when there is none.
     */
    private boolean isSendFbPurchaseLog() {

        if (!mIsFacebookPurchase) {
            // if this environment does not report the FB function
            return false;
        }

        UserInfo sessionInfo = ContextConstantUtils.getCurrentUser();
        String uid = sessionInfo == null ? "" : sessionInfo.getUid();

        if (mFbLogPurchaseTestList == null) {
            return false;
        }

        // The uid is matched as a quoted substring of the list's JSON text. With the list
        // ["42","7"], uid "7" matches through "\"7\"", while uid "4" does not, because "\"4\"" is
        // not in the text.
        if (mFbLogPurchaseTestList.contains(String.format("\"%s\"", uid))) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("isSendFbPurchaseLog").eTag("payment-system-to-sdk-callback-buy").logs(String.format("facebook LogPurchase send in the test list uid:%s", uid)).build());

            return true;
        }

        return false;
    }

    @Override
    public void onUserLogin(String uid) {

        // An empty uid is ignored, which keeps any previous uid.
        if (!TextUtils.isEmpty(uid)) {
            mUid = uid;
        }
    }


    @Override
    public void onUserLogout() {
        super.onUserLogout();
        // Only the uid is cleared. The cached prices and mHelperStarted remain, so after a new
        // login buy works without calling startHelper again.
        mUid = null;
    }

    /**
     * get server order request
     */
    public void requestXsollaOrderId() {
        HashMap<String, String> parameters = new HashMap<>();
        CGError paramsError = CGError.PurchaseInValidParamsError;

        // check productId
        if (TextUtils.isEmpty(mBuyProductid)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("sendRequest").eTag("payment-server-to-sdk-callback-buy").logs("requestXsollaOrderId productId is null ").build());
            paramsError.setExtra("requestXsollaOrderId productId is null ");
            paramsError.setPaymentError(new CGError.PaymentError(mBuyProductid, mPayLoad));
            mCGPayment.sendResultToDelegate(PURCHASEFAIL, paramsError);
            sendProcessParams("payment-upload_throughCargo-fail", "", mPayLoad, mRequestServerId, "", PaymentClickType.error, "", "productid is null", paramsError);
            return;
        }

        // check appId
        if (TextUtils.isEmpty(mPaymentAppId)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("sendRequest").eTag("payment-server-to-sdk-callback-buy").logs("requestXsollaOrderId appId is null ").build());
            paramsError.setExtra("requestXsollaOrderId appId is null ");
            paramsError.setPaymentError(new CGError.PaymentError(mBuyProductid, mPayLoad));
            mCGPayment.sendResultToDelegate(PURCHASEFAIL, paramsError);
            sendProcessParams("payment-upload_throughCargo-fail", mBuyProductid, mPayLoad, mRequestServerId, "", PaymentClickType.error, "", "appid is null", paramsError);
            return;
        }

        // check payload
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logLevel(CGLog.LogLevel.d).methodName("sendRequest").eTag("payment-server-to-sdk-callback-buy").logs(String.format("requestXsollaOrderId payLoad is %s ", TextUtils.isEmpty(mPayLoad) ? "" : mPayLoad)).build());
        // Both keys are put up front so they are present even when empty. The non-empty checks
        // further down then write the same values again.
        parameters.put("through_cargo", !TextUtils.isEmpty(mPayLoad) ? mPayLoad : ""); // not allow that throughCargo is null

        if (TextUtils.isEmpty(mRequestServerId)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logLevel(CGLog.LogLevel.d).methodName("sendRequest").eTag("payment-server-to-sdk-callback-buy").logs("requestXsollaOrderId mRequestServerId is null ").build());
        }
        parameters.put("appservid", !TextUtils.isEmpty(mRequestServerId) ? mRequestServerId : ""); // not allow appservid is null

        // check payment server url is valid
        String paymentUrl = getPaymentServerUrl();
        if (TextUtils.isEmpty(paymentUrl)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("sendRequest").eTag("payment-server-to-sdk-callback-buy").logs("requestXsollaOrderId PaymentServerUrl is null ").build());

            paramsError.setExtra("requestXsollaOrderId PaymentServerUrl is null ");
            paramsError.setPaymentError(new CGError.PaymentError(mBuyProductid, mPayLoad));
            mCGPayment.sendResultToDelegate(PURCHASEFAIL, paramsError);
            sendProcessParams("payment-upload_throughCargo-fail", mBuyProductid, mPayLoad, mRequestServerId, "", PaymentClickType.error, "", "server url is null", paramsError);
            return;
        }

        String url = String.format("%s%s", paymentUrl, PROVIDER_ORDER);

        parameters.put("uid", mUid);
        parameters.put("appid", mPaymentAppId);
        parameters.put("product_id", mBuyProductid);
        parameters.put("platform", "android"); // not allow platform is null
        parameters.put("cg_request_id", mRequestId);

        if (!TextUtils.isEmpty(mRequestServerId)) {
            parameters.put("appservid", mRequestServerId);
        }

        if (!TextUtils.isEmpty(mPayLoad)) {
            parameters.put("through_cargo", mPayLoad);
        }

        parameters.put("amount", String.valueOf(mAmount));

        // Two game language codes are shortened, zh_CN to "cn" and zh_TW to "tw". Any other code
        // is sent as it is, and an empty one is left out.
        String language = LanguageResourceUtils.getGameLanguageCode();
        if (language.equals("zh_CN")) {
            language = "cn";
        } else if (language.equals("zh_TW")) {
            language = "tw";
        }
        if (!TextUtils.isEmpty(language)) {
            parameters.put("language", language);
        }

        parameters.put("currency", mCurrency);

        // The BI data is built from the amount and currency that buy copied for this purchase.
        JsonObject jsonObject = createBaseDateToBiPayment(mBuyProductid, null);
        parameters.put("bi_data", jsonObject.toString());

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("requestXsollaOrderId").logs(String.format("url:%s,requestXsollaOrderId parameters = %s", url, parameters.toString())).build());

        CGJsonRequest request = new CGJsonRequest(url, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject data) {
                // The guard stays held while the pay station is open; onActivityResult releases
                // it. An order response that opens no pay station releases it here.
                if (data == null) {
                    canBuy.compareAndSet(false, true);
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("requestXsollaOrderId").logs("requestXsollaOrderId response is null").build());
                    CGError errorMsg = CGError.InvalidPaymentRequestData;
                    errorMsg.setExtra("requestXsollaOrderId response is null");
                    errorMsg.setPaymentError(new CGError.PaymentError(mBuyProductid, mPayLoad));
                    mCGPayment.sendResultToDelegate(PURCHASEFAIL, errorMsg);
                    sendProcessParams("payment_request_uncompleted_order", mBuyProductid, mPayLoad, mRequestServerId, "", PaymentClickType.error, mRequestId, "requestXsollaOrderId response is null", errorMsg);

                    return;
                }

                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "requestXsollaOrderId response:" + data);

                try {
                    final int status = data.getInt("status");
                    if (status == 0) {
                        canBuy.compareAndSet(false, true);
                        CGError errorMsg = CGError.InvalidPaymentRequestData;
                        errorMsg.setExtra(data.getString("reason"));
                        errorMsg.setPaymentError(new CGError.PaymentError(mBuyProductid, mPayLoad));
                        mCGPayment.sendResultToDelegate(PURCHASEFAIL, errorMsg);
                        sendProcessParams("payment_request_uncompleted_order", mBuyProductid, mPayLoad, mRequestServerId, "", PaymentClickType.error, mRequestId, data.toString(), errorMsg);
                        return;
                    }

                    JSONObject jsonObject = data.getJSONObject("data");
                    // The server's ids replace the local ones. onActivityResult sends mProviderId
                    // to consumeOrder, and the following events carry the server's request id.
                    mProviderId = jsonObject.getInt("provider_order_id");
                    mRequestId = jsonObject.getString("cg_request_id");

                    JSONObject xsollaData = jsonObject.getJSONObject("xsolla_data");
                    String token = xsollaData.getString("payment_token");

                    // If no activity is current, the call below throws and the catch reports
                    // PURCHASEFAIL and releases the guard, so no pay station opens.
                    final Activity activity = ContextConstantUtils.getCurrentActivity();

                    // event when succ previous has every parameter
                    sendProcessParams("payment-upload_throughCargo-succ", mBuyProductid, mPayLoad, mRequestServerId, "", PaymentClickType.normal, mRequestId, data.toString(), null);
                    // The payment token and the sandbox flag go into the Xsolla intent. The
                    // outcome returns through onActivityResult with RC_PAYSTATION.
                    activity.startActivityForResult(XPayments.createIntentBuilder(activity)
                            .accessToken(new AccessToken(token)).isSandbox(isTestModule).build(), RC_PAYSTATION);

                } catch (Exception e) {
                    canBuy.compareAndSet(false, true);
                    e.printStackTrace();
                    CGError cgError = CGError.FailedToParsePaymentResponse;
                    cgError.setExtra(e.getLocalizedMessage());
                    cgError.setPaymentError(new CGError.PaymentError(mBuyProductid, mPayLoad));
                    mCGPayment.sendResultToDelegate(PURCHASEFAIL, cgError);
                    sendProcessParams("payment-upload_throughCargo-fail", mBuyProductid, mPayLoad, mRequestServerId, "", PaymentClickType.error, "", "", cgError);

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                canBuy.compareAndSet(false, true);
                error.printStackTrace();
                CGPayment.getInstance().retryCheckPaymentDomain();
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("requestXsollaOrderId").eTag("requestXsollaOrderId").eventParams(parameters.toString()).logs("Send request failed, try to re-send\n,detail:" + error.getMessage()).build());

                CGError cgError = CGError.FailedToParsePaymentResponse;
                cgError.setExtra(error.getLocalizedMessage());
                cgError.setPaymentError(new CGError.PaymentError(mBuyProductid, mPayLoad));
                mCGPayment.sendResultToDelegate(PURCHASEFAIL, cgError);

                sendProcessParams("payment-upload_throughCargo-fail", mBuyProductid, mPayLoad, mRequestServerId, "", PaymentClickType.error, "", "", cgError);

            }
        });
        request.setAuth(EncryptionUtils.makeSignatureV3(parameters));

        NetworkUtils.add(request);
    }

    @ApiAnnotation(clazz = "CGXsollaHelper")
    public void paymentServerApi(int type, String jsonParams) {

    }

    /**
     * Returns the JSON text of the last currency_list, or "[]" before any product list response
     * has supplied one.
     */
    public String getSupportCurrencyList() {
        if (mSupportCurrencys != null) {
            return mSupportCurrencys.toString();
        }
        return new JSONArray().toString();

    }


    /**
     * A null delegate throws at once. A currency already cached answers on the caller's thread
     * from the cached array. Any other currency, or a cached entry that is not an array, goes to
     * the server, and the response also updates the shared price cache.
     */
    public void obtainProductDetailsWithCurrency(String currency, ProductDetailDelegate detailDelegate) {

        if (detailDelegate == null) {
            throw new IllegalArgumentException("obtainProductDetailsWithCurrency detailDelegate is null error");
        }

        if (mCacheCurrencyDetail != null && mCacheCurrencyDetail.has(currency)) {
            try {
                detailDelegate.onSuccess(mCacheCurrencyDetail.getJSONArray(currency));
            } catch (JSONException e) {
                e.printStackTrace();
                requestProductIdsInfo(currency, detailDelegate);
            }
            return;
        }

        requestProductIdsInfo(currency, detailDelegate);
    }

    /**
     * Confirms a paid order with the ensured-order endpoint, sending the provider order id and,
     * when present, the request id. Any response or network error releases the guard. Success
     * reports the purchase with fpid as the user, sends BI data and drops the product from the
     * unfinished map. A rejection or parse failure reports PURCHASEFAIL and, unless the product is
     * already known as unfinished, refreshes that list in check-only mode.
     */
    private void consumeOrder(final String fpid, final String productId, final String orderid, final String payload, final String cgRequestId, final boolean isBuy) {
        // The start event is sent before any check, so it also appears for calls that fail the
        // product id check.
        sendProcessParams("payment_request_uncompleted_order", productId, payload, mRequestServerId, "", PaymentClickType.normal, cgRequestId, "", null);
        if (mCGPayment == null) {
            mCGPayment = CGPayment.getInstance();
        }

        // fail fast when mCGPayment is null
        if (mCGPayment == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("consumeOrder").eTag("payment-call-consume").logs("please call buy function before\uff0cset delegate by CGPayment.getInstance().setDelegate(this); ").build());
            throw new IllegalArgumentException("please call buy function before\uff0cset delegate by CGPayment.getInstance().setDelegate(this);");
        }

        // With an empty product id, only a buy-driven call releases the guard and tells the game.
        // Otherwise the method just logs and returns.
        if (TextUtils.isEmpty(productId)) {
            if (isBuy) {
                canBuy.compareAndSet(false, true);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("consumeOrder").eTag("consumeOrder").logs("consumeOrder,detail: productId is null").build());

                CGError errorMsg = CGError.FailedToParsePaymentResponse;
                errorMsg.setExtra("consumeOrder,detail: productId is null");
                errorMsg.setPaymentError(new CGError.PaymentError(productId, payload));
                mCGPayment.sendResultToDelegate(PURCHASEFAIL, errorMsg);
                sendProcessParams("payment_consume_fail", productId, payload, mRequestServerId, "", PaymentClickType.error, "", "", errorMsg);
                sendProcessParams("payment_buy_fail", productId, payload, mRequestServerId, "", PaymentClickType.error, "", "", errorMsg);
            }

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("consumeOrder").eTag("consumeOrder").logs("consumeOrder,detail: productId is null").build());
            return;
        }

        String url = String.format("%s%s", getPaymentServerUrl(), ENSURED_ORDER);

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("provider_order_id", orderid);
        if (!TextUtils.isEmpty(cgRequestId)) {
            parameters.put("cg_request_id", cgRequestId);
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("consumeOrder").logs(String.format("url:%s,requestXsollaOrderId parameters = %s", url, parameters.toString())).build());

        CGJsonRequest request = new CGJsonRequest(url, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                canBuy.compareAndSet(false, true);
                if (response == null) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("consumeOrder").logs("consumeOrder response is null").build());
                    CGError errorMsg = CGError.InvalidPaymentRequestData;
                    errorMsg.setExtra("consumeOrder response is null");
                    errorMsg.setPaymentError(new CGError.PaymentError(productId, payload));
                    mCGPayment.sendResultToDelegate(PURCHASEFAIL, errorMsg);

                    sendProcessParams("payment_consume_fail", productId, payload, mRequestServerId, "", PaymentClickType.error, "", "", errorMsg);
                    sendProcessParams("payment_buy_fail", productId, payload, mRequestServerId, "", PaymentClickType.error, cgRequestId, "consumeOrder response is null", errorMsg);

                    return;
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "consumeOrder response:" + response);

                try {
                    final int status = response.getInt("status");
                    if (status == 0) {
                        CGError errorMsg = CGError.InvalidPaymentRequestData;
                        errorMsg.setExtra(response.getString("reason"));
                        errorMsg.setPaymentError(new CGError.PaymentError(productId, payload));
                        mCGPayment.sendResultToDelegate(PURCHASEFAIL, errorMsg);
                        sendProcessParams("payment_consume_fail", productId, payload, mRequestServerId, "", PaymentClickType.error, "", "", errorMsg);
                        sendProcessParams("payment_buy_fail", productId, payload, mRequestServerId, "", PaymentClickType.error, cgRequestId, response.toString(), errorMsg);


                        // Refreshed only when the product is not already known as unfinished. The
                        // check-only refresh records the order, so the next buy of that product
                        // finishes it instead of creating a new one.
                        if (mUnfinishedProds == null || !mUnfinishedProds.containsKey(productId)) {
                            tryCompleteUnFinishPayWithHands(true);
                        }

                        return;
                    }

                    JSONObject jsonObject = response.getJSONObject("data");
                    if (IS_OFFLINE_GAMES) {
                        mCGPayment.sendResultToDelegateWithFpid(fpid, PURCHASESUCCESS, productId, payload);
                    } else {
                        // Non-offline games receive the provider order id as the last argument,
                        // whereas requestXsollaFinishUnPay passes the request id in that position.
                        mCGPayment.sendResultToDelegateWithFpid(fpid, PURCHASESUCCESSWITHPROVIDERID, productId, orderid);

                    }
                    if (mCGPayment != null) {
                        mCGPayment.sendBiPayment(productId, jsonObject.getString("uuid"), payload, createBiJson(jsonObject), null);
                    }
                    sendProcessParams("payment_consume_success", productId, payload, mRequestServerId, "", PaymentClickType.error, cgRequestId, response.toString(), null);
                    sendProcessParams("payment_buy_success", productId, payload, mRequestServerId, "", PaymentClickType.error, cgRequestId, response.toString(), null);

                    // if exist delete unfinish order
                    if (mUnfinishedProds != null && mUnfinishedProds.containsKey(productId)) {
                        mUnfinishedProds.remove(productId);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    CGError errorMsg = CGError.FailedToParsePaymentResponse;
                    errorMsg.setExtra(e.getLocalizedMessage());
                    errorMsg.setPaymentError(new CGError.PaymentError(productId, payload));
                    mCGPayment.sendResultToDelegate(PURCHASEFAIL, errorMsg);
                    sendProcessParams("payment_buy_fail", productId, payload, "", "", PaymentClickType.error, cgRequestId, "", errorMsg);

                    if (mUnfinishedProds == null || !mUnfinishedProds.containsKey(productId)) {
                        tryCompleteUnFinishPayWithHands(true);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                canBuy.compareAndSet(false, true);
                error.printStackTrace();
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("requestXsollaOrderId").eTag("requestXsollaOrderId").eventParams(parameters.toString()).logs("Send request failed, try to re-send\n,detail:" + error.getMessage()).build());
                CGPayment.getInstance().retryCheckPaymentDomain();
                CGError errorMsg = CGError.FailedToParsePaymentResponse;
                errorMsg.setExtra(error.getLocalizedMessage());
                errorMsg.setPaymentError(new CGError.PaymentError(productId, payload));
                mCGPayment.sendResultToDelegate(PURCHASEFAIL, errorMsg);
                sendProcessParams("payment_buy_fail", productId, payload, "", "", PaymentClickType.error, "", "", errorMsg);

            }
        });

        request.setAuth(EncryptionUtils.makeSignatureV3(parameters));

        NetworkUtils.add(request);
    }

    /**
     * call back to caller
     *
     * @param state      defined in CGPayment ResultType
     * @param statePlain Additional information
     */
    private void callBackToCaller(JSONObject data, ResultType state, Object... statePlain) {

        if (mCGPayment == null) {
            mCGPayment = CGPayment.getInstance();
        }

        // fail fast when mCGPayment is null
        if (mCGPayment == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("callBackToCaller").eTag("payment-call-init").logs("please call buy function before\uff0cset delegate by CGPayment.getInstance().setDelegate(this); ").build());
            throw new IllegalArgumentException("please call buy function before\uff0cset delegate by CGPayment.getInstance().setDelegate(this);");
        }

        if (PURCHASESUCCESS.equals(state)) {
            try {
                sendPurchaseLogToFacebook(data.getString("product_id"), data.getString("amount"), data.getString("currency"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mCGPayment.sendResultToDelegate(state, statePlain);
    }

    /**
     * xsolla interface to report
     * @param path
     * @param productId
     * @param throughCargo
     * @param serverid
     * @param paymentproviderid
     * @param type
     * @param cgRequestId
     * @param logs
     * @param errObj
     */
    protected void sendProcessParams(final String path, final String productId, final String throughCargo, final String serverid, final String paymentproviderid, PaymentClickType type, final String cgRequestId, String logs, final CGError errObj) {
        if (!mIsDebug) {
            // if is not dubug mode, not report log
            return;
        }

        CGPaymentReportLog.Builder builder = new CGPaymentReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).paymentAppId(mPaymentAppId).className(LOG_TAG).path(path).productId(productId).throughCargo(throughCargo).logs(logs).gateWay("xsolla");

        if (errObj != null) {
            builder.errorCode(errObj.getErrCode()).errorMsg(errObj.toJsonString());
        }

        if (!TextUtils.isEmpty(serverid)) {
            builder.serverId(serverid);

        }

        if (!TextUtils.isEmpty(paymentproviderid)) {
            builder.clickId(paymentproviderid);
        }

        if (type != null) {
            builder.clickType(type.name());
        }

        if (!TextUtils.isEmpty(cgRequestId)) {
            builder.cgRequestId(cgRequestId);
        }

        CurrencyDetail currencyDetail = mCurrencyDetails.get(productId);

        // add amount and currency
        if (mCurrencyDetails != null && mCurrencyDetails.containsKey(productId)) {
            builder.amount(currencyDetail.getPrice());
            builder.currencyCode(currencyDetail.getCurrency());
        }

        // add provider_order_id
        if (mUnfinishedProds != null && productId != null && mUnfinishedProds.containsKey(productId)) {
            JSONObject jsonObject = mUnfinishedProds.get(productId);
            try {
                // For a product with an unfinished order, the transaction id and request id come
                // from that order, replacing the cgRequestId argument set above. The state is set
                // to 0.
                builder.transactionId(jsonObject.getString("provider_order_id")).cgRequestId(jsonObject.getString("cg_request_id")).state(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        CGRum.getInstance().sendEventAction(builder.build().getParamsJson(), RumChannel.Payment);
    }

}
