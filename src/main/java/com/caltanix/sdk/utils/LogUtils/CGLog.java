package com.caltanix.sdk.utils.LogUtils;

/**
 * Levels and channels of the SDK's report logs.
 */
public class CGLog {

    /** d: debug, e: error, m: a milestone of a flow, printed as info. */
    public enum LogLevel {
        d, e, m
    }

    public enum LogType {
        rum
    }
}
