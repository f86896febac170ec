/*
 * Tracks classic Bluetooth links on the phone and reports them to one BltAclStateListener. A
 * broadcast receiver turns ACL connect and disconnect intents and adapter on/off intents into
 * SubEvent codes, then routes them through BlueClassicListener. BlueClassicListener keeps
 * currentHFPDevice as the single device treated as connected. Each ACL connect schedules an HFP
 * check on the supplied handler two seconds later; the HFPDeviceDetector is given an HFPListener,
 * whose OnHfpConnected promotes a device to currentHFPDevice. getPairedDevices checks the adapter
 * before listing bonded devices and records any failure reason in prymeErrorCode, and close
 * unregisters the receiver and releases the detector.
 */
package com.bluetooth.sdk.dev;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import com.bluetooth.sdk.entity.Constant;
import com.bluetooth.sdk.entity.SubEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class BluetoothClassic {
    /**
     * Receives an address, a name and a SubEvent code; for EvPhoneBltClosed both address and name
     * are null.
     */
    interface BltAclStateListener {
        void onAclStateChanged(String address, String name, int state);
    }

    private final static String TAG = "blt.classic";
    /**
     * Milliseconds between an ACL connection and the HFP connectivity check.
     */
    private final static int HFPDETECTDELAY = 2000;

    private Context mContext = null;
    private Handler mHandler = null;

    private BltAclStateListener aclListener = null;

    private BluetoothAdapter mBluetoothAdapter = null;
    private AudioManager mAudioManager;
    private Set<BluetoothDevice> pairedDevices = null;
    /**
     * Reason code left by the last adapter check; volatile so a reader on another thread sees the
     * latest write.
     */
    private volatile int prymeErrorCode = 0;
    /**
     * Set only by HFPListener.OnHfpConnected while null; cleared on that device's ACL disconnect
     * or when the adapter closes.
     */
    private BluetoothDevice currentHFPDevice = null;
    private BlueClassicListener classicListener = new BlueClassicListener();

    /**
     * Reads hfpDetector when it runs rather than when posted, so a check that fires after close,
     * which nulls the detector, does nothing.
     */
    private class HfpDelayChecker implements Runnable {
        @Override
        public void run() {
            if (hfpDetector != null) {
                hfpDetector.checkHfpConnectivity();
            }
        }
    }

    private class BlueClassicListener {
        /**
         * Turns a SubEvent into listener callbacks and keeps currentHFPDevice in step;
         * EvPhoneBltOpened and other codes match no case and produce no callback.
         */
        public void onAclStateChanged(BluetoothDevice device, int state) {
            Log.i(TAG, "BlueClassicListener onAclStateChanged " + (device != null ? device.getAddress() : "null") + " state:" + state);

            switch (state) {
                case SubEvent.EvBltHFPConnected:
                    if (aclListener != null)
                        aclListener.onAclStateChanged(device.getAddress(), device.getName(), SubEvent.EvBltHFPConnected);
                    break;
                case SubEvent.EvAclConnected:
                    // Each ACL connect posts its own checker, so two quick connects lead to two
                    // HFP checks 2000 ms after each.
                    mHandler.postDelayed(new HfpDelayChecker(), HFPDETECTDELAY);
                    if (aclListener != null)
                        aclListener.onAclStateChanged(device.getAddress(), device.getName(), SubEvent.EvAclConnected);
                    break;
                case SubEvent.EvAclDisconnected:
                    // Disconnects are reported only for the current HFP device; a disconnect of
                    // any other device, or one while none is current, is dropped.
                    if (currentHFPDevice != null) {
                        if (currentHFPDevice.getAddress().equals(device.getAddress())) {
                            if (aclListener != null)
                                aclListener.onAclStateChanged(device.getAddress(), device.getName(), SubEvent.EvAclDisconnected);
                            currentHFPDevice = null;
                        }
                    }
                    break;
                case SubEvent.EvPhoneBltClosed:
                    // The current HFP device gets a synthetic EvAclDisconnected before
                    // EvPhoneBltClosed, so listeners see the device go before the adapter.
                    if (currentHFPDevice != null) {
                        if (aclListener != null)
                            aclListener.onAclStateChanged(currentHFPDevice.getAddress(), currentHFPDevice.getName(), SubEvent.EvAclDisconnected);
                        currentHFPDevice = null;
                    }
                    if (aclListener != null)
                        aclListener.onAclStateChanged(null, null, SubEvent.EvPhoneBltClosed);
                    break;
            }
        }
    }

    private HFPDeviceDetector hfpDetector = null;

    /**
     * Without a context, no receiver, audio manager or detector is created, so initPhoneBluetooth
     * skips the SCO check and hfpConnectSco does nothing.
     */
    BluetoothClassic(Context context, Handler handler, BltAclStateListener listener) {
        mContext = context;
        mHandler = handler;
        aclListener = listener;

        if (mContext != null) {
            registerBltReceiver();
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            hfpDetector = new HFPDeviceDetector(mContext, new HFPListener());
        }
    }

    /**
     * Checks run in order (adapter exists, enabled, SCO available off call) and the first failure
     * sets prymeErrorCode and returns null; the SCO check is skipped when there is no
     * AudioManager.
     */
    private BluetoothAdapter initPhoneBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            prymeErrorCode = Constant.BLT_NOT_SUPPORT;
            return null;
        }
        if (!adapter.isEnabled()) {
            prymeErrorCode = Constant.BLT_NOT_OPEN;
            return null;
        }
        if (mAudioManager != null) {
            if (!mAudioManager.isBluetoothScoAvailableOffCall()) {
                prymeErrorCode = Constant.BLT_NO_OFF_CALL_FEATURE;
                return null;
            }
        }

        return adapter;
    }

    /**
     * Non-null only while registered, which keeps registering and unregistering from happening
     * twice.
     */
    private BluetoothStateReceiver bltStateReceiver = null;

    private void registerBltReceiver() {
        if (bltStateReceiver == null) {
            bltStateReceiver = new BluetoothStateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            mContext.registerReceiver(bltStateReceiver, intentFilter);
        }
    }

    private void unregisterBltReceiver() {
        if (bltStateReceiver != null) {
            mContext.unregisterReceiver(bltStateReceiver);
            bltStateReceiver = null;
        }
    }

    /**
     * After close no more broadcasts arrive, and HFP checks already queued on mHandler find
     * hfpDetector null.
     */
    public void close() {
        unregisterBltReceiver();

        if (hfpDetector != null) {
            hfpDetector.release();
            hfpDetector = null;
        }
    }

    BluetoothDevice getCurrentHFPDevice() {
        return currentHFPDevice;
    }

    /**
     * Returns one [address, name] array per bonded device, or null when the adapter check fails or
     * nothing is bonded; two bonded headsets give a list of two arrays.
     */
    List<String[]> getPairedDevices() {
        mBluetoothAdapter = initPhoneBluetooth();
        if (mBluetoothAdapter == null) {
            return null;
        }

        // Recorded as soon as the adapter passes, so an empty bonded set still leaves
        // BLT_IS_PAIRED in prymeErrorCode.
        prymeErrorCode = Constant.BLT_IS_PAIRED;
        pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() <= 0) {
            return null;
        } else {
            List<String[]> devices = new ArrayList<>();
            for (BluetoothDevice btd : pairedDevices) {
                String[] dev = new String[2];
                dev[0] = btd.getAddress();
                dev[1] = btd.getName();
                devices.add(dev);
            }
            return devices;
        }
    }

    private class BluetoothStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            Log.i(TAG, "ACL receiver get blt action: " + action + "  dev Addr:" + (device != null ? device.getAddress() : "null"));
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                classicListener.onAclStateChanged(device, SubEvent.EvAclConnected);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                classicListener.onAclStateChanged(device, SubEvent.EvAclDisconnected);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // ERROR as the default means a missing state extra matches no case and is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                Log.i(TAG, "extra_state: " + state);
                switch (state) {
                    // A normal shutdown reports TURNING_OFF and then OFF, so EvPhoneBltClosed is
                    // sent twice; the second time currentHFPDevice is already null, so no second
                    // disconnect is sent.
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        classicListener.onAclStateChanged(null, SubEvent.EvPhoneBltClosed);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        classicListener.onAclStateChanged(null, SubEvent.EvPhoneBltOpened);
                        break;
                }
            } else {
                Log.e(TAG, "bluetooth unknow action: " + action);
            }
        }
    }

    class HFPListener {
        void OnHfpConnected(BluetoothDevice device) {
            Log.i(TAG, "HFP detector report " + device.getAddress() + " connected.");

            // The old device's EvAclDisconnected goes through BlueClassicListener, whose address
            // matches and so clears currentHFPDevice, which lets the next check adopt the new
            // device.
            if (currentHFPDevice != null && !currentHFPDevice.getAddress().equals(device.getAddress())) {
                classicListener.onAclStateChanged(currentHFPDevice, SubEvent.EvAclDisconnected);
            }

            // A repeat report for the device already current leaves it non-null, so nothing is
            // sent again.
            if (currentHFPDevice == null) {
                currentHFPDevice = device;
                classicListener.onAclStateChanged(currentHFPDevice, SubEvent.EvBltHFPConnected);
            }
        }
    }

    /**
     * Does nothing when there was no context or after close.
     */
    void hfpConnectSco(boolean set) {
        if (hfpDetector != null) {
            hfpDetector.setSco(set);
        }
    }
}
