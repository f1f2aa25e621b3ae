package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;

/**
 * The keys of the messages sent to Unity, and their delivery.
 */
public class CGWrapperUtils {

    public static final String CALLBACK_FUNCTION_NAME = "callbackFunctionName";
    public static final String ERROR = "error";
    public static final String MESSAGE = "message";
    public static final String PRODUCT_ID = "productId";
    public static final String PROVIDER_ORDER_ID = "providerOrderId";
    public static final String THROUGH_CARGO = "throughCargo";

    private CGWrapperUtils() {

    }

    /**
     * With no callback set, the message is only logged.
     */
    public static void UnitSendMessage(CGSDKUnityCallBack callBack, String message) {
        LogUtil.terminal(LogUtil.LogType.d, null, "CGWrapperUtils", "UnitSendMessage:" + message);
        if (callBack != null) {
            callBack.onCommonResult(message);
        }
    }
}
