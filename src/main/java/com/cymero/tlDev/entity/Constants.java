/*
 * Shared integer codes for on, off and error, and the BLE module connection states numbered 4001
 * to 4006, from none through scanning and connecting to connected.
 */
package com.cymero.tlDev.entity;

/**
 * 通用状态定义。
 */
public interface Constants {
    public static final int OFF = 0;
    public static final int ON = 1;
    public static final int ERR = -1;

    /**
     * 蓝牙模块连接状态
     */
    public static final int BLE_NONE = 4001;
    public static final int BLE_SCANNING = 4002;
    public static final int BLE_CONNECTING = 4003;
    public static final int BLE_SCAN_STOPPED = 4004;
    public static final int BLE_DISCONNECTED = 4005;
    public static final int BLE_CONNECTED = 4006;
}
