/*
 * Drives a push-to-talk accessory over Bluetooth Low Energy through a BtSmartConnection. It turns
 * the accessory's notifications into PTT, battery and media events, and turns the base class's
 * device commands into short BLE writes. The constructor registers BleDataListener, which routes
 * each notification by protocol type to processNotify or prymeNotificationHandler. Both handlers
 * update isPttPressed, report changes through onPttStatusChange, and arm a guard message on
 * PttHandler that releases PTT if no further press arrives in time. waitConnection sets
 * bltPttAddr, which the command and battery methods check for connectivity.
 */
package com.bluetooth.sdk.dev;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bluetooth.sdk.entity.Constant;
import com.bluetooth.sdk.entity.Event;

import java.lang.ref.WeakReference;

/**
 * Handle PTT-Ble technology.
 */
public class JBleConnection extends PttConnection {
    private final static String TAG = "ble.ptt";

    /**
     * Command bytes for issueBleCommand. Every value except APP_EV_RST8615 exceeds 0x7F, so it
     * needs a (byte) cast, which makes it a negative Java byte.
     */
    private interface BleCmd {
        int APP_EV_LED_NORMAL = 0xA0;
        int APP_EV_MUTE = 0xA1;
        int APP_EV_UNMUTE = 0x81;
        int APP_EV_LED_TX = 0xA2;
        int APP_EV_LED_RX = 0xA3;
        int APP_EV_CARRY = 0xA4;
        int APP_EV_NO_CARRY = 0x84;
        int APP_EV_BEEP = 0xA8;
        int APP_EV_RST8615 = 0x44;
        int APP_EV_NOP = 0xff;
    }

    private BtSmartConnection bleBase = null;

    //event to handle:
    interface BEvent {
        int EvPTTGUARDTIMEOUT = 108;
    }

    /**
     * Created along with the object, so guard messages run on the looper of the thread that
     * constructs this connection.
     */
    private final Handler pttHandler = new PttHandler(this);
    /**
     * Guard delays in milliseconds: 45 s for the PRYME protocol and 1 s for the normal protocol.
     */
    private final static int PTT_GUARD_LONG = 45 * 1000;
    private final static int PTT_GUARD_INTERVAL = 1000;
    private BtSmartDataListener mediaListener = null;
    /**
     * isPttPressed is the single PTT state shared by both notification handlers, the guard timer
     * and close.
     */
    private boolean isPttPressed = false, micMuted = false;

    private static class PttHandler extends Handler {
        /**
         * Held weakly so that a pending guard message does not keep a dropped connection
         * reachable; once the connection is collected, messages are ignored.
         */
        private final WeakReference<JBleConnection> mConnection;

        PttHandler(JBleConnection connection) {
            mConnection = new WeakReference<JBleConnection>(connection);
        }

        @Override
        public void handleMessage(Message msg) {
            JBleConnection connection = mConnection.get();
            if (connection == null)
                return;

            Log.i(TAG, "bleHandler get " + msg.what);
            switch (msg.what) {
                case BEvent.EvPTTGUARDTIMEOUT:
                    // Fires only if no later press notification removed it; if PTT was already
                    // released, nothing is reported.
                    if (connection.isPttPressed) {
                        connection.isPttPressed = false;
                        connection.onPttStatusChange(0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void heartBeatPong() {
        if (bleBase != null) {
            // Reply to the heartbeat ping handled in processNotify.
            bleBase.issueBleCommand(new byte[]{0x42});
        }
    }

    /**
     * Expects a non-empty array, since data[0] is read without a check. The cases compare a signed
     * byte, so the negative labels match first bytes of 0x80 and above.
     */
    private void processNotify(byte[] data) {
        Log.i(TAG, "processed BLE notify " + data[0]);
        switch (data[0]) {
            case 45:/* SND: mic down. */
                if (isPttPressed) {
                    isPttPressed = false;
                    onPttStatusChange(0);
                    pttHandler.removeMessages(BEvent.EvPTTGUARDTIMEOUT);
                }
                break;
            case 3: /* SND: SCO DOWN. */
                Log.i(TAG, "ble notify " + "8615 SCO OFF.");
                break;

            case 35:/* SND: SCO UP. */
                Log.i(TAG, "ble notify " + "8615 SCO ON.");
                break;
            case 29: /* SND: mic up. */
                if (!isPttPressed) {
                    isPttPressed = true;
                    onPttStatusChange(1);
                    // Each mic-up restarts the 1000 ms guard, so PTT stays pressed only while
                    // mic-up notifications keep arriving less than a second apart. For example, if
                    // the last mic-up comes at t=0 and nothing follows, PTT is released at t=1000
                    // ms.
                    pttHandler.sendEmptyMessageDelayed(BEvent.EvPTTGUARDTIMEOUT, PTT_GUARD_INTERVAL);
                } else {
                    // Removing the old message first keeps a single pending guard message, so the
                    // deadline moves instead of multiplying.
                    pttHandler.removeMessages(BEvent.EvPTTGUARDTIMEOUT);
                    pttHandler.sendEmptyMessageDelayed(BEvent.EvPTTGUARDTIMEOUT, PTT_GUARD_INTERVAL);
                }
                break;
            case 65:/* ACK: HEARTBEAT PING COME*/
                Log.i(TAG, "heart_bbeat_ping.");
                heartBeatPong();
                break;
            case -15:/* SND: dsa media data received. */
            case -16:/* SND: tx media data received. */
                if (mediaListener != null)
                    mediaListener.onMediaData(data);
                break;
            case -14:    /* drop upstream */
                if (mediaListener != null) {
                    mediaListener.onCommand(0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * PRYME notifications carry only a button state: a first byte of 1 means pressed and any other
     * value releases. A null array is ignored.
     */
    private void prymeNotificationHandler(byte[] b) {
        if (b != null) {
            switch (b[0]) {
                case 1:
                    if (!isPttPressed) {
                        isPttPressed = true;
                        onPttStatusChange(1);
                        // The 45 s guard releases PTT if the device stops sending presses; each
                        // repeated press pushes the deadline out again, as in processNotify.
                        pttHandler.sendEmptyMessageDelayed(BEvent.EvPTTGUARDTIMEOUT, PTT_GUARD_LONG);
                    } else {
                        pttHandler.removeMessages(BEvent.EvPTTGUARDTIMEOUT);
                        pttHandler.sendEmptyMessageDelayed(BEvent.EvPTTGUARDTIMEOUT, PTT_GUARD_LONG);
                    }
                    break;
                default:
                    if (isPttPressed) {
                        isPttPressed = false;
                        onPttStatusChange(0);
                        pttHandler.removeMessages(BEvent.EvPTTGUARDTIMEOUT);
                    }
                    break;
            }
        }
    }

    private class BleDataListener implements BtSmartDeviceListener {
        @Override
        public void onBatteryLevelReported(int level) {
            JBleConnection.this.onBatteryLevel(level);
        }

        @Override
        public void onConnectStateChanged(int state) {
            JBleConnection.this.onPttDeviceChange(state, PttConnection.bltName);
        }

        @Override
        public void onNotificationReceived(int type, byte[] data) {
            if (type == BtSmartConnection.BtSmartProtocalType.BtSmart_NORMAL)
                processNotify(data);
            else if (type == BtSmartConnection.BtSmartProtocalType.BtSmart_PRYME)
                prymeNotificationHandler(data);
        }
    }

    /**
     * b must be non-null, since its listener is set immediately; gName is not used.
     */
    public JBleConnection(String gName, Context ctx, Handler h, OnDeviceChangedListener l, String pttName, BtSmartConnection b) {
        super(null, ctx, h, l, pttName);
        bleBase = b;
        bleBase.setDeviceListener(new BleDataListener());
    }

    @Override
    public boolean asyncGetBattery() {
        Log.i(TAG, "asyncGetBattery");
        if (bleBase == null)
            return false;

        if (bleBase.getbProtocalType() == BtSmartConnection.BtSmartProtocalType.BtSmart_NORMAL) {
            bleBase.issueBatteryGetCmd();
        } else {
            // The non-normal protocol is never sent a battery query. A connected device is instead
            // reported at a fixed 50, which onBatteryLevel turns into 2400 and bucket 2.
            if (bleBase.isDeviceConnected(bltPttAddr))
                onBatteryLevel(50);
            else
                return false;
        }

        return true;
    }

    @Override
    public boolean asyncGetModuleSN() {
        return false;
    }

    @Override
    public boolean asyncResetDevice(int cmd) {
        // Returns true for any command once the device at bltPttAddr is connected, including no-op
        // and ignored commands. False means nothing was sent.
        if (bleBase != null && bleBase.isDeviceConnected(bltPttAddr)) {
            Log.i(TAG, "ble send LED command:" + cmd);
            switch (cmd) {
                case RX_LED_OFF:
                    bleBase.issueBleCommand(new byte[]{(byte) BleCmd.APP_EV_LED_NORMAL});
                    break;
                case CHIP_RESET:
                    bleBase.issueBleCommand(new byte[]{BleCmd.APP_EV_RST8615});
                    break;
                case BEEP:
                    bleBase.issueBleCommand(new byte[]{(byte) BleCmd.APP_EV_BEEP});
                    break;
                case OP_NOP:
                case PLAY_TONE:
                case POWER_OFF:
                    break;
                // micMuted records a mute sent by MIC_ON, so MIC_OFF sends UNMUTE only after such a
                // mute. UNMUTE_AMP and MUTE_AMP leave the flag unchanged.
                case MIC_ON:
                    micMuted = true;
                    bleBase.issueBleCommand(new byte[]{(byte) BleCmd.APP_EV_MUTE, (byte) BleCmd.APP_EV_LED_TX});
                    break;
                case MIC_ON_NM:
                    micMuted = false;
                    bleBase.issueBleCommand(new byte[]{(byte) BleCmd.APP_EV_LED_TX});
                    break;
                case MIC_OFF:
                    if (micMuted) {
                        micMuted = false;
                        bleBase.issueBleCommand(new byte[]{(byte) BleCmd.APP_EV_UNMUTE, (byte) BleCmd.APP_EV_LED_NORMAL});
                    } else {
                        bleBase.issueBleCommand(new byte[]{(byte) BleCmd.APP_EV_LED_NORMAL});
                    }
                    break;
                case UNMUTE_AMP:
                    bleBase.issueBleCommand(new byte[]{(byte) BleCmd.APP_EV_UNMUTE});
                    break;
                case CARRY_ON:
                    bleBase.issueBleCommand(new byte[]{(byte) BleCmd.APP_EV_CARRY});
                    break;
                case CARRY_OFF:
                    bleBase.issueBleCommand(new byte[]{(byte) BleCmd.APP_EV_NO_CARRY});
                    break;
                case RX_LED_ON:
                    bleBase.issueBleCommand(new byte[]{(byte) BleCmd.APP_EV_LED_RX});
                    break;
                case MUTE_AMP:
                    bleBase.issueBleCommand(new byte[]{(byte) BleCmd.APP_EV_MUTE});
                    break;
                default:
                    Log.i(TAG, "ignore cmd:" + cmd);
                    break;
            }
            return true;
        }

        return false;
    }

    @Override
    public int getPttType() {
        return Constant.PTT_TYPE_BLE;
    }

    public void bleDirectWrite(byte[] datas) {
        if (bleBase != null)
            bleBase.issueDirectWrite(datas);
    }

    public void bleSendCommand(byte[] datas) {
        if (bleBase != null)
            bleBase.issueBleCommand(datas);
    }

    @Override
    public void close() {
        Log.i(TAG, "release j-ble connection.");
        // Reports the release before closing so listeners are not left in a pressed state. A guard
        // message still pending later finds isPttPressed false and does nothing.
        if (isPttPressed) {
            onPttStatusChange(0);
            isPttPressed = false;
        }
        if (bleBase != null)
            bleBase.close();
    }

    @Override
    public boolean isDeviceConnected(String addr) {
        return bleBase != null && bleBase.isDeviceConnected(addr);
    }

    @Override
    public void onBatteryLevel(int batLevel) {
        /**
         * convert to voltage
         */
        Log.i(TAG, "ble battery get " + batLevel);
        final int BatteryMaxVoltage = 3000;
        final int BatteryMinVoltage = 1800;//circuit vol.
        int voltageIntegerLevel;

        // Maps the percentage linearly onto 1800 to 3000; for example, 50 gives 1800 + 50*1200/100
        // = 2400.
        voltageIntegerLevel = BatteryMinVoltage + (batLevel * (BatteryMaxVoltage - BatteryMinVoltage)) / 100;
        // arg2 is a bucket from (batLevel - 1) / 20 with integer division: 100 gives 4, 21 gives
        // 1, 20 gives 0, and 0 gives 0 because -1/20 truncates toward zero. The voltage travels as
        // the message object, boxed to Integer.
        mHandler.obtainMessage(Event.EvBLTBATTERYLEVEL, Event.EvIM, (batLevel - 1) / 20, voltageIntegerLevel).sendToTarget();
    }

    public void setMediaReceiverOn(BtSmartDataListener mListener) {
        mediaListener = mListener;
    }

    @Override
    public boolean waitConnection(BluetoothDevice ble) {
        // The address is stored before connecting, so later connectivity checks in asyncGetBattery
        // and asyncResetDevice refer to this device even when bleBase is null and false is
        // returned.
        bltPttAddr = ble.getAddress();
        return bleBase != null && bleBase.connectDevice(ble);
    }

}
