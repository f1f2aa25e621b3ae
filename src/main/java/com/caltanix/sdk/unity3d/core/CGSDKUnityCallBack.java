package com.caltanix.sdk.unity3d.core;

/**
 * Unity's receiver: each message is a JSON object naming the Unity function it is for.
 */
public interface CGSDKUnityCallBack {

    void onCommonResult(String message);
}
