/*
 * Stand-in for the Xsolla Payments SDK's XPayments, a billing service that no registry here
 * serves: only the members the SDK calls. The intent it builds opens no pay station; it carries
 * the token and the sandbox flag. A result intent reads as CANCELLED (unpaid) unless it carries
 * EXTRA_STATUS, which nothing but a test's own call puts there.
 */
package com.xsolla.android.payments;

import android.content.Context;
import android.content.Intent;

import com.xsolla.android.payments.data.AccessToken;

public class XPayments {

    public static final String ACTION_PAY_STATION = "com.xsolla.android.payments.PAY_STATION";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_SANDBOX = "sandbox";
    public static final String EXTRA_STATUS = "status";

    public enum Status {
        COMPLETED, CANCELLED, UNKNOWN
    }

    public static IntentBuilder createIntentBuilder(Context context) {
        return new IntentBuilder(context);
    }

    public static class IntentBuilder {

        private final Context context;
        private AccessToken accessToken;
        private boolean sandbox;

        IntentBuilder(Context context) {
            this.context = context;
        }

        public IntentBuilder accessToken(AccessToken accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public IntentBuilder isSandbox(boolean sandbox) {
            this.sandbox = sandbox;
            return this;
        }

        public Intent build() {
            return new Intent(ACTION_PAY_STATION).setPackage(context.getPackageName())
                    .putExtra(EXTRA_TOKEN, accessToken.getValue()).putExtra(EXTRA_SANDBOX, sandbox);
        }
    }

    public static class Result {

        private final Status status;

        private Result(Status status) {
            this.status = status;
        }

        public static Result fromResultIntent(Intent intent) {
            String status = intent == null ? null : intent.getStringExtra(EXTRA_STATUS);
            if (status == null) {
                return new Result(Status.CANCELLED);
            }
            try {
                return new Result(Status.valueOf(status));
            } catch (IllegalArgumentException e) {
                return new Result(Status.UNKNOWN);
            }
        }

        public Status getStatus() {
            return status;
        }
    }
}
