/*
 * Builds the JSON body of one payment step. Each Builder setter writes one snake_case key into a
 * single JSONObject, and build wraps that same object, so getParamsJson returns what the Builder
 * wrote, not a copy. The constructor always writes tag and module. Every other key appears only if
 * its setter is called, and a repeated call overwrites the earlier value. Unlike
 * CGNormalReportLog, the tag sits inside the JSON and there is no level, so the whole record is
 * the JSONObject that CGRum.sendEventAction takes.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A step of a purchase, sent as a RUM event when the payment helper's debug log is on.
 */
public class CGPaymentReportLog {

    private final JSONObject params;

    private CGPaymentReportLog(JSONObject params) {
        this.params = params;
    }

    public JSONObject getParamsJson() {
        return params;
    }

    public static class Builder {

        private final JSONObject params = new JSONObject();

        public Builder(String tag, String module) {
            put("tag", tag).put("module", module);
        }

        /**
         * A JSONException from put is only printed, and the chain goes on with that key missing.
         */
        private Builder put(String key, Object value) {
            try {
                params.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Builder paymentAppId(String paymentAppId) {
            return put("payment_app_id", paymentAppId);
        }

        public Builder className(String className) {
            return put("class_name", className);
        }

        public Builder path(String path) {
            return put("path", path);
        }

        public Builder productId(String productId) {
            return put("product_id", productId);
        }

        public Builder throughCargo(String throughCargo) {
            return put("through_cargo", throughCargo);
        }

        public Builder logs(String logs) {
            return put("logs", logs);
        }

        public Builder gateWay(String gateWay) {
            return put("gateway", gateWay);
        }

        /**
         * error_code and state are stored as ints; every other field is stored as the string it
         * was given.
         */
        public Builder errorCode(int errorCode) {
            return put("error_code", errorCode);
        }

        public Builder errorMsg(String errorMsg) {
            return put("error_msg", errorMsg);
        }

        public Builder serverId(String serverId) {
            return put("server_id", serverId);
        }

        public Builder clickId(String clickId) {
            return put("click_id", clickId);
        }

        public Builder clickType(String clickType) {
            return put("click_type", clickType);
        }

        public Builder cgRequestId(String cgRequestId) {
            return put("cg_request_id", cgRequestId);
        }

        /**
         * The amount is a string, so it keeps its given format, for example "0.99", with no
         * parsing.
         */
        public Builder amount(String amount) {
            return put("amount", amount);
        }

        public Builder currencyCode(String currencyCode) {
            return put("currency_code", currencyCode);
        }

        public Builder transactionId(String transactionId) {
            return put("transaction_id", transactionId);
        }

        public Builder state(int state) {
            return put("state", state);
        }

        public CGPaymentReportLog build() {
            return new CGPaymentReportLog(params);
        }
    }
}
