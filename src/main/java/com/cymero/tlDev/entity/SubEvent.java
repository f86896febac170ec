/*
 * Integer ids for Bluetooth sub-events: battery level, the IM and FSM kinds, PTT state change, and
 * the TLBlt key, module id and BLE status messages from 301 up.
 */
package com.cymero.tlDev.entity;

/**
 * 子事件定义
 */
public interface SubEvent {

    /**
     * 蓝牙模块的电量
     */
    public static final int EvBLTBATTERYLEVEL = 10;

    public static final int EvIM = 11;

    public static final int EvFSM = 12;

    /**
     * PTT的状态变化
     */
    public static final int EvPTTSTATECHANGE = 12;

    /**
     * TLBlt的消息事件
     */
    public static final int EvBltBackKey = 301;
    public static final int EvBltPLastKey = 302;
    public static final int EvBLTMODULEID = 303;
    public static final int EvBLESTATUS = 304;
}
