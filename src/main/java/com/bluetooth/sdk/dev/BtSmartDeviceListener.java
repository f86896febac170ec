/*
 * Receives connection state, battery level and notification bytes from BtSmartConnection.
 */
package com.bluetooth.sdk.dev;

public interface BtSmartDeviceListener {
    void onConnectStateChanged(int newState);
    void onBatteryLevelReported(int battery);
    void onNotificationReceived(int reqCode, byte[] val);
}
