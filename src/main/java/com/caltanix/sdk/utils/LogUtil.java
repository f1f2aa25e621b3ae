/*
 * Maps the SDK's log levels onto android.util.Log priorities. It prints either a report log's JSON
 * or a plain message under the given tag.
 */
package com.caltanix.sdk.utils;

import android.util.Log;

import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

/**
 * Prints the SDK's logs through android.util.Log.
 */
public class LogUtil {

    public enum LogType {
        d, e
    }

    public enum NetLogType {
        rum
    }

    private LogUtil() {

    }

    public static void terminal(CGNormalReportLog log) {
        // e prints as ERROR, m as INFO, and every other level, d included, as DEBUG.
        int priority = log.getLogLevel() == CGLog.LogLevel.e ? Log.ERROR
                : log.getLogLevel() == CGLog.LogLevel.m ? Log.INFO : Log.DEBUG;
        Log.println(priority, log.getTag(), log.toString());
    }

    public static void terminal(LogType type, NetLogType netLogType, String tag, String msg) {
        // Only e prints as ERROR. A non-null network type goes in front of the message, for
        // example "[rum] sendEventAction failed:...".
        Log.println(type == LogType.e ? Log.ERROR : Log.DEBUG, tag, netLogType == null ? msg : "[" + netLogType + "] " + msg);
    }
}
