/*
 * Lets callers take over debug, error and info output through TLLogger.setLogger.
 */
package com.cymero.sdk.entity;

/**
 * 日志接口，用于自定义日志输出
 */
public interface MyLogger {
    void d(String tag, String msg);

    void e(String tag, String msg);

    void i(String tag, String msg);
}
