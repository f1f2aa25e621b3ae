/*
 * Builds an immutable log record. The Builder collects a tag, a level and keyed fields, and build
 * hands them to the private constructor. The tag and level are kept outside the JSON so
 * LogUtil.terminal can choose the Log tag and priority; toString prints only the fields. Every
 * setter writes into one JSONObject, so a repeated setter keeps only its last value. The built
 * record holds that same JSONObject, not a copy.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.utils.LogUtils.CGLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One log line of a module: its fields are kept as JSON and printed by LogUtil.terminal.
 */
public class CGNormalReportLog {

    /**
     * Module names, meant for the module argument of the Builder, which writes them under the
     * module key.
     */
    public static final String COMPLIANCESUITE_MODULE = "compliancesuite";
    public static final String PAYMENT_MODULE = "payment";

    private final String tag;
    private final CGLog.LogLevel logLevel;
    private final JSONObject params;

    private CGNormalReportLog(Builder builder) {
        tag = builder.tag;
        logLevel = builder.logLevel;
        params = builder.params;
    }

    public String getTag() {
        return tag;
    }

    public CGLog.LogLevel getLogLevel() {
        return logLevel;
    }

    @Override
    public String toString() {
        return params.toString();
    }

    public static class Builder {

        private final String tag;
        /**
         * The level defaults to d, which LogUtil prints at DEBUG. The level key appears in the
         * JSON only when logLevel is called.
         */
        private CGLog.LogLevel logLevel = CGLog.LogLevel.d;
        private final JSONObject params = new JSONObject();

        public Builder(String tag, String module) {
            this.tag = tag;
            put("module", module);
        }

        private Builder put(String key, Object value) {
            try {
                params.put(key, value);
            } catch (JSONException e) {
                // A failed put is only printed, and the chain goes on without that key.
                e.printStackTrace();
            }
            return this;
        }

        public Builder logLevel(CGLog.LogLevel level) {
            logLevel = level;
            return put("level", level);
        }

        public Builder logType(CGLog.LogType type) {
            return put("type", type);
        }

        public Builder eTag(String eTag) {
            return put("e_tag", eTag);
        }

        public Builder methodName(String methodName) {
            return put("method", methodName);
        }

        public Builder errorCode(int errorCode) {
            return put("error_code", errorCode);
        }

        public Builder eventParams(String eventParams) {
            return put("event_params", eventParams);
        }

        public Builder logs(String logs) {
            return put("logs", logs);
        }

        public CGNormalReportLog build() {
            return new CGNormalReportLog(this);
        }
    }
}
