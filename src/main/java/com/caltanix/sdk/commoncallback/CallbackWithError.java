package com.caltanix.sdk.commoncallback;

import com.caltanix.sdk.CGError;

/**
 * Answers a request with null on success, the error otherwise.
 */
public interface CallbackWithError {

    void callbackWithError(CGError error);
}
