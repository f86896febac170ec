/*
 * Checks whether any Bluetooth headset-profile device is connected and reports the result through
 * AudioBase.StateListener. Without an enabled adapter the constructor reports an error and stops;
 * otherwise it asks for the headset profile proxy. When the proxy arrives, HFPListener reads the
 * connected devices and reports ON for any or OFF for none. release then closes the proxy, so each
 * detector checks only once; isConnected and the proxy fields are shared between the listener and
 * release.
 */
package com.cymero.tlDev;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import androidx.annotation.RequiresPermission;

import com.cymero.sdk.entity.TLLogger;

import java.util.List;

public class HFPDeviceDetector {
    public static final String TAG = "blt.hfp";

    private class HFPListener implements BluetoothProfile.ServiceListener {
        @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
        private void checkDevice(final String targetAddr, List<BluetoothDevice> devs) {
            // A null or empty list falls through to the OFF report below.
            if (devs != null && !devs.isEmpty()) {
                TLLogger.Log().i(TAG, "HFP find devices = " + devs.size());
                for (BluetoothDevice device : devs) {
                    TLLogger.Log().d(TAG, "check " + device.getName() + " with " + targetAddr + ", addr = " + device.getAddress());
                    // Any connected device counts. targetAddr is only logged, never compared, and the loop
                    // stops after the first device.
                    isConnected = true;
                    connectivityListener.OnAudioDevConnectChange(AudioBase.ON);
                    break;
                }
            } else {
                TLLogger.Log().i(TAG, "HFP find devices = 0");
            }
            // isConnected is never reset, so once it is true this method returns without reporting
            // OFF.
            if (isConnected) return;
            connectivityListener.OnAudioDevConnectChange(AudioBase.OFF);
        }

        @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
        @Override
        public void onServiceConnected(int profile, BluetoothProfile bt) {
            TLLogger.Log().i(TAG, "onServiceConnected ..." + profile);

            if (profile == BluetoothProfile.HEADSET) {
                btHFP = (BluetoothHeadset) bt;
                checkDevice(deviceAddr, btHFP.getConnectedDevices());
            } else if (profile == BluetoothProfile.A2DP) {
                btA2dp = (BluetoothA2dp) bt;
                checkDevice(deviceAddr, btA2dp.getConnectedDevices());
            }
            // Closes the headset proxy right after the single check; release does not close an
            // A2DP proxy.
            release();
        }

        @Override
        public void onServiceDisconnected(int profile) {
            TLLogger.Log().i(TAG, "onServiceDisconnected");
            if (profile == BluetoothProfile.HEADSET) {
                // Only the headset proxy reference is cleared; btA2dp keeps its reference.
                btHFP = null;
            }
        }
    }

    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothHeadset btHFP = null;
    private BluetoothA2dp btA2dp = null;

    private String deviceAddr; // target bluetooth device Mac address.
    /**
     * Set true on the first connected device and never cleared.
     */
    private boolean isConnected; // target blt device is connect...
    private AudioBase.StateListener connectivityListener;

    // TODO: we should make bluetooth permission check inside this class logic.
    public HFPDeviceDetector(Context context, final String devAddr, AudioBase.StateListener listener) {
        deviceAddr = devAddr;
        isConnected = false;
        connectivityListener = listener;

        // getAdapter returns null when the device has no Bluetooth, which the check below handles.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (null == mBluetoothAdapter || !mBluetoothAdapter.isEnabled()) {
            TLLogger.Log().i(TAG, "bluetooth adapter is disabled.");
            // No proxy is requested on this path, so neither ON nor OFF is reported afterwards.
            connectivityListener.OnAudioDeviceError(4);
            return;
        }
        TLLogger.Log().i(TAG, "bluetooth connectivity detector for " + deviceAddr);

        // channel of peer device (disconnect from headset after detection)
        mBluetoothAdapter.getProfileProxy(context, new HFPListener(), BluetoothProfile.HEADSET);
    }

    public void release() {
        if (mBluetoothAdapter == null) {
            return;
        }
        // Calling release again does nothing, because btHFP is cleared once the proxy is closed.
        if (btHFP != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, btHFP);
            btHFP = null;
        }
    }
}
