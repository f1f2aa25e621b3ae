/*
 * Stand-in for the Xsolla Payments SDK's AccessToken (see XPayments): the pay station token.
 */
package com.xsolla.android.payments.data;

public class AccessToken {

    private final String value;

    public AccessToken(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
