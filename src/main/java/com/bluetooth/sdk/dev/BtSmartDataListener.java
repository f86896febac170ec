/*
 * Callback contract for receiving integer command codes and media data bytes.
 */
package com.bluetooth.sdk.dev;

public interface BtSmartDataListener {
    void onCommand(int cmd);
    void onMediaData(byte[] data);
}
