/*
 * Routes log lines through one shared instance. Each call is dropped while the static debug flag
 * is off. Otherwise it goes to the custom MyLogger if one was set, or to android.util.Log.
 */
package com.cymero.sdk.entity;

import android.util.Log;

/**
 * 日志工具，作为计算机侧日志输出的替代
 */
public class TLLogger {
    /**
     * Static, so setDebug changes output for every caller at once; starts true.
     */
    private static boolean DEBUG = true;
    private static TLLogger instance = new TLLogger();
    /**
     * Null until setLogger runs; passing null sends output back to android.util.Log.
     */
    private static MyLogger sCustomLogger = null;

    private TLLogger() {
    }

    /**
     * 获取实例
     *
     * @return 日志工具的实例
     */
    public static TLLogger Log() {
        return instance;
    }

    /**
     * 设置debug 开关
     *
     * @param debug 是否开启debug
     */
    public static void setDebug(boolean debug) {
        DEBUG = debug;
    }

    /**
     * 设置自定义的日志
     *
     * @param logger 自定义的日志
     */
    public static void setLogger(MyLogger logger) {
        sCustomLogger = logger;
    }

    public void d(String tag, String msg) {
        if (!DEBUG) {
            return;
        }
        // Reads sCustomLogger at call time, so a logger set later takes effect from the next line.
        if (sCustomLogger != null) {
            sCustomLogger.d(tag, msg);
        } else {
            Log.i(tag, msg);
        }
        return;
    }

    public void e(String tag, String msg) {
        if (!DEBUG) {
            return;
        }
        if (sCustomLogger != null) {
            sCustomLogger.e(tag, msg);
        } else {
            Log.e(tag, msg);
        }
        return;
    }

    public void i(String tag, String msg) {
        if (!DEBUG) {
            return;
        }
        if (sCustomLogger != null) {
            sCustomLogger.i(tag, msg);
        } else {
            Log.i(tag, msg);
        }
    }
}
