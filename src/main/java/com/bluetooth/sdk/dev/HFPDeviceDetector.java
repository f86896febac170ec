/*
 * Tracks the platform headset (HFP) profile proxy, reports a connected headset to a listener, and
 * switches SCO audio through that proxy. The constructor requests the proxy asynchronously. When
 * the service connects, the inner listener stores it in btHFP and runs checkHfpConnectivity, which
 * passes a connected device to the HFPListener callback. btHFP is the shared state: it stays null
 * until the service connects and is cleared when the service disconnects. While it is null, every
 * other method only logs.
 */
package com.bluetooth.sdk.dev;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class HFPDeviceDetector {
    public final static String TAG = "blt.hfp";

    private BluetoothClassic.HFPListener hfpListener;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothHeadset btHFP = null;

    HFPDeviceDetector(Context mContext, BluetoothClassic.HFPListener l) {
        hfpListener = l;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getProfileProxy returns before the proxy exists, and btHFP is filled later in
        // onServiceConnected, so a call made right after construction sees null.
        mBluetoothAdapter.getProfileProxy(mContext, new HFPListener(), BluetoothProfile.HEADSET);
    }

    private class HFPListener implements BluetoothProfile.ServiceListener {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                btHFP = (BluetoothHeadset) proxy;
                checkHfpConnectivity();
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                btHFP = null;
            }
        }
    }

    void checkHfpConnectivity() {
        if (btHFP != null) {
            List<BluetoothDevice> devsList = btHFP.getConnectedDevices();
            if (devsList != null && devsList.size() > 0) {
                // Only the first connected device is reported; if several headsets are connected,
                // the rest are not passed on.
                BluetoothDevice headset = devsList.get(0);
                Log.i(TAG, "found " + headset.getName() + " : " + headset.getAddress());
                hfpListener.OnHfpConnected(headset);
            } else {
                Log.i(TAG, "checkHfpConnectivity get connected devices is null");
            }
        } else {
            Log.i(TAG, "checkHfpConnectivity but HFP profile is null");
        }
    }

    public void release() {
        if (mBluetoothAdapter != null) {
            if (btHFP != null) {
                // The proxy is handed back to the adapter only if the service ever connected,
                // since btHFP is null otherwise.
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, btHFP);
            }
        }
    }

    /**
     * Turns SCO audio on or off through the hidden headset methods.
     *
     * @param bOn : SCO ON/OFF
     */
    void setSco(boolean bOn) {

        if (btHFP != null) {
            try {
                if (bOn) {
                    Method setSCOOn;
                    // connectAudio and disconnectAudio are looked up by reflection on the proxy's
                    // runtime class. If a method is absent, inaccessible or throws, the exception
                    // is caught below and only its stack trace is printed.
                    setSCOOn = btHFP.getClass().getDeclaredMethod("connectAudio");
                    setSCOOn.setAccessible(true);
                    // invoke returns a boxed Boolean, which the cast unboxes.
                    boolean bsucc = (boolean) setSCOOn.invoke(btHFP);
                    Log.i(TAG, "HFP connectAudio return " + bsucc);
                } else {
                    Method setSCOOff;
                    setSCOOff = btHFP.getClass().getDeclaredMethod("disconnectAudio");
                    setSCOOff.setAccessible(true);
                    boolean bsucc = (boolean) setSCOOff.invoke(btHFP);
                    Log.i(TAG, "HFP disconnectAudio return " + bsucc);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "hfp profile is null when stop SCO.");
        }
    }

}
