/*
 * Plain mutable holder for one device entry: the constructor copies its six arguments straight
 * into public fields with no checks, so any field may be null or zero.
 */
package com.bluetooth.sdk.entity;

public class BleDevice {

    public String name;
    public String addr;
    public String type_name;
    public int type_icon;
    public boolean select;
    public int state;

    public BleDevice(String name, String addr, String type_name, int type_icon, boolean select, int state) {
        super();
        this.name = name;
        this.addr = addr;
        this.type_name = type_name;
        this.type_icon = type_icon;
        this.select = select;
        this.state = state;
    }
}
