/*
 * Mutable record of one scanned button: its label, type, icon resource, selection flag, state and
 * platform device, all set at once by the constructor.
 */
package model;

import android.bluetooth.BluetoothDevice;

/**
 * A BLE push-to-talk button found by a scan, as BleManager lists it.
 */
public class BleDevice {
    public enum DeviceState {FOUND, CONNECTING, CONNECTED, DISCONNECTED, BOND_NONE, BOND_BONDED}

    public String name;
    public String type;
    public int iconRes;
    public boolean selected;
    /**
     * This one field holds both link states and bond states.
     */
    public DeviceState state;
    public BluetoothDevice device;

    public BleDevice(String name, String type, int iconRes, boolean selected, DeviceState state, BluetoothDevice device) {
        this.name = name;
        this.type = type;
        this.iconRes = iconRes;
        this.selected = selected;
        this.state = state;
        this.device = device;
    }
}
