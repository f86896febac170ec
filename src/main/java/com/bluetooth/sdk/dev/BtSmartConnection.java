/*
 * Manages one BLE connection to a PTT accessory through a bound BtSmartService. The constructor
 * binds the service and picks a protocol type from the device name; connectDevice, or
 * onServiceConnected if binding finishes later, starts a client connection with a timeout queued
 * on bleHandler. Service replies and internal timeouts all arrive as messages on BleHandler, which
 * subscribes to characteristics for the protocol type and forwards values to the
 * BtSmartDeviceListener. After a drop it retries a bounded number of times. bleConnected,
 * autoReConnectTimes and mDeviceToConnect are shared by the handler, the service callbacks and the
 * public methods, and close cancels queued messages and unbinds.
 */
package com.bluetooth.sdk.dev;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.bluetooth.sdk.entity.BtSmartUuid;
import com.csr.btsmart.BtSmartService;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class BtSmartConnection {

    /**
     * The counter is incremented before the comparison, so only two retries happen: counts 1 and 2
     * reconnect, count 3 only queues the short timeout.
     */
    private static final int MAX_AUTO_RECONNECT_TIMES = 3;
    private static final int CONNECT_TIMER_SHORT = 5000;
    private static final int CONNECT_TIMER_LONG = 35000;
    private static final int CONFIG_TIMER = 3000;

    /**
     * Request ids are echoed back as CLIENTREQUESTID in MESSAGE_REQUEST_FAILED; only REQUEST_RATE
     * gets its own log line there.
     */
    private static final int REQUEST_MANUFACTURER = 1;
    private static final int REQUEST_BATTERY = 2;
    private static final int REQUEST_RATE = 3;
    private static final int REQUEST_CMD_KEY = 4;
    private static final int REQUEST_TL_CMD = 5;
    private static final int REQUEST_SEND_MEDIA = 6;
    /**
     * Delay in ms after a drop before EvCONNECTIONLOST starts a reconnect.
     */
    private static final int STATE_WAIT_TIME = 300;


    /**
     * Holds the connection weakly so queued messages do not keep it reachable; once it is
     * collected, handleMessage ignores everything.
     */
    private static class BleHandler extends Handler {

        private final WeakReference<BtSmartConnection> mConnection;

        BleHandler(BtSmartConnection connection) {
            this.mConnection = new WeakReference<>(connection);
        }

        /**
         * PRYME devices only subscribe to their PTT characteristic and report state 1 at once,
         * with no config timeout. Other types read the manufacturer name, NORMAL also subscribes
         * to battery, and both subscribe to the PTT report. State 1 then waits for the
         * manufacturer value, and EvCONFIGTIMEOUT forces a teardown if that value does not arrive
         * within 3000 ms.
         */
        private void configBleDevice(BtSmartConnection acti) {
            if (acti.bProtocalType == BtSmartProtocalType.BtSmart_PRYME) {
                acti.btSmartService.requestCharacteristicNotification(
                        REQUEST_RATE,
                        BtSmartUuid.getUuid(BtSmartUuid.PRYME_SERVICE),
                        BtSmartUuid.getUuid(BtSmartUuid.PRYME_PTT_CHAR),
                        acti.bleHandler);
                if (acti.dataListener != null) {
                    acti.dataListener.onConnectStateChanged(1);
                }
                return;
            }
            acti.btSmartService.requestCharacteristicValue(
                    REQUEST_MANUFACTURER,
                    BtSmartUuid.getUuid(BtSmartUuid.DEVICE_INFORMATION_SERVICE),
                    BtSmartUuid.getUuid(BtSmartUuid.MANUFACTURER_NAME),
                    acti.bleHandler);
            if (acti.bProtocalType == BtSmartProtocalType.BtSmart_NORMAL) {
                acti.btSmartService.requestCharacteristicNotification(
                        REQUEST_BATTERY,
                        BtSmartUuid.getUuid(BtSmartUuid.BATTERY_SERVICE),
                        BtSmartUuid.getUuid(BtSmartUuid.BATTERY_LEVEL),
                        acti.bleHandler);
            }
            //notify  char uuid a2a4
            acti.btSmartService.requestCharacteristicNotification(
                    REQUEST_RATE,
                    BtSmartUuid.getUuid(BtSmartUuid.PTT_SERVICE),
                    BtSmartUuid.getUuid(BtSmartUuid.PTT_REPORT),
                    acti.bleHandler);
            acti.bleHandler.sendEmptyMessageDelayed(BEvent.EvCONFIGTIMEOUT, CONFIG_TIMER);
        }

        /**
         * Dispatches on the SERVUUID and CHARUUID in the bundle, with the payload in CVALUE;
         * unmatched service or characteristic pairs are ignored.
         */
        private void processBleDevice(
                Message msg,
                BtSmartConnection acti) {
            Bundle mBundle = msg.getData();
            UUID servUuid = ((ParcelUuid) mBundle.getParcelable("SERVUUID")).getUuid();
            UUID charUuid = ((ParcelUuid) mBundle.getParcelable("CHARUUID")).getUuid();

            if (servUuid.compareTo(BtSmartUuid.getUuid(BtSmartUuid.DEVICE_INFORMATION_SERVICE)) == 0) {
                if (charUuid.compareTo(BtSmartUuid.getUuid(BtSmartUuid.MANUFACTURER_NAME)) == 0) {
                    acti.bleHandler.removeMessages(BEvent.EvCONFIGTIMEOUT);
                    if (acti.dataListener != null) {
                        acti.dataListener.onConnectStateChanged(1);
                    }
                }
            } else if (servUuid.compareTo(BtSmartUuid.getUuid(BtSmartUuid.BATTERY_SERVICE)) == 0) {
                if (charUuid.compareTo(BtSmartUuid.getUuid(BtSmartUuid.BATTERY_LEVEL)) == 0) {
                    byte[] batteryLevel = mBundle.getByteArray("CVALUE");
                    if (acti.dataListener != null) {
                        // The first byte is widened as a signed value, so 0xC8 arrives as -56.
                        acti.dataListener.onBatteryLevelReported(batteryLevel[0]);
                    }
                }
            } else if (servUuid.compareTo(BtSmartUuid.getUuid(BtSmartUuid.PTT_SERVICE)) == 0) {
                if (charUuid.compareTo(BtSmartUuid.getUuid(BtSmartUuid.PTT_REPORT)) == 0) {
                    if (acti.dataListener != null)
                        acti.dataListener.onNotificationReceived(BtSmartProtocalType.BtSmart_NORMAL, mBundle.getByteArray("CVALUE"));
                } else if (charUuid.compareTo(BtSmartUuid.getUuid(BtSmartUuid.PTT_STATUS)) == 0) {
                    // The PTT status value is only logged, not forwarded.
                    Log.i(BtSmartConnection.TAG, "ble get a2a5 val " + Integer.toHexString(mBundle.getByteArray("CVALUE")[0]));
                }
            } else if (servUuid.compareTo(BtSmartUuid.getUuid(BtSmartUuid.PRYME_SERVICE)) == 0) {
                if (charUuid.compareTo(BtSmartUuid.getUuid(BtSmartUuid.PRYME_PTT_CHAR)) == 0) {
                    if (acti.dataListener != null)
                        acti.dataListener.onNotificationReceived(BtSmartProtocalType.BtSmart_PRYME, mBundle.getByteArray("CVALUE"));
                }
            }
        }

        public void handleMessage(Message msg) {
            final BtSmartConnection acti = mConnection.get();
            if (acti == null) {
                return;
            }

            Log.i(TAG, "bleHandler get " + msg.what);
            switch (msg.what) {
                case BtSmartService.MESSAGE_CONNECTED:
                    Log.i(TAG, "BtSmartService.MESSAGE_CONNECTED, bleConnected=" + acti.bleConnected);
                    // Resetting the retry counter gives each new connection a fresh set of
                    // retries.
                    acti.bleHandler.removeMessages(BEvent.EvCONNECTTIMEOUT);

                    acti.bleConnected = true;
                    acti.autoReConnectTimes = 0;
                    configBleDevice(acti);
                    break;
                case BtSmartService.MESSAGE_CHARACTERISTIC_VALUE:
                    processBleDevice(msg, acti);
                    break;
                case BtSmartService.MESSAGE_DISCONNECTED:
                    Log.i(TAG, "BtSmartService.MESSAGE_DIS-CONNECTED, bleConnected=" + acti.bleConnected + " is closing:" + acti.isClosing);
                    // Only the first disconnect after a connection acts, so repeats while
                    // bleConnected is false are ignored.
                    if (acti.bleConnected) {
                        acti.bleConnected = false;
                        acti.btSmartService.disconnect();

                        if (acti.dataListener != null)
                            acti.dataListener.onConnectStateChanged(BluetoothProfile.STATE_DISCONNECTED);
                        acti.bleHandler.sendEmptyMessageDelayed(BEvent.EvCONNECTIONLOST, STATE_WAIT_TIME);
                    }
                    break;
                // Reports -1; with the counter at its limit this is the final failure, 5000 ms
                // after the last loss.
                case BEvent.EvCONNECTTIMEOUT:
                    Log.e(TAG, "ble ptt connect failure.");
                    if (acti.dataListener != null)
                        acti.dataListener.onConnectStateChanged(-1);
                    break;
                case BtSmartService.MESSAGE_REQUEST_FAILED:
                    Bundle mBundle = msg.getData();
                    int requestType = mBundle.getInt("CLIENTREQUESTID");
                    Log.e(TAG, "BtSmartService.MESSAGE_REQUEST_FAILED " + requestType);
                    if (requestType == REQUEST_RATE) {
                        Log.e(TAG, "Failed to register notifications.");
                    }
                    break;

                case BEvent.EvCONNECTIONLOST:
                    // Needs both the service and a device, which close and onServiceDisconnected
                    // clear, so reconnects stop after either. Example: first loss gives count 1,
                    // reconnect and a 35000 ms timeout; the third gives count 3 and only the short
                    // timeout.
                    if (acti.btSmartService != null && acti.mDeviceToConnect != null) {
                        acti.autoReConnectTimes++;
                        if (acti.autoReConnectTimes < MAX_AUTO_RECONNECT_TIMES) {
                            acti.btSmartService.connectAsClient(acti.mDeviceToConnect, acti.bleHandler);
                            acti.bleHandler.sendEmptyMessageDelayed(BEvent.EvCONNECTTIMEOUT, CONNECT_TIMER_LONG);
                        } else {
                            acti.bleHandler.sendEmptyMessageDelayed(BEvent.EvCONNECTTIMEOUT, CONNECT_TIMER_SHORT);
                        }
                    }
                    break;

                // Tears down as a drop does and enters the same reconnect path; it has no break
                // and falls into default, which only breaks.
                case BEvent.EvCONFIGTIMEOUT:
                    Log.e(TAG, "ble ptt config timeout.");
                    acti.bleConnected = false;
                    acti.btSmartService.disconnect();
                    if (acti.dataListener != null)
                        acti.dataListener.onConnectStateChanged(BluetoothProfile.STATE_DISCONNECTED);
                    acti.bleHandler.sendEmptyMessageDelayed(BEvent.EvCONNECTIONLOST, STATE_WAIT_TIME);
                default:
                    break;
            }
        }
    }

    /**
     * Chosen from the device name and also passed as reqCode to onNotificationReceived to tag
     * which characteristic sent the bytes.
     */
    public interface BtSmartProtocalType {
        int BtSmart_NONE = 0;
        int BtSmart_NORMAL = 1;
        int BtSmart_PRYME = 2;
        int BtSmart_SIMPLE = 3;
    }

    /**
     * These share the switch in handleMessage with BtSmartService message codes, so each value
     * must differ from those.
     */
    private interface BEvent {
        int EvCONNECTTIMEOUT = 102;
        int EvCONNECTIONLOST = 104;
        int EvCONFIGTIMEOUT = 106;
    }

    private final Handler bleHandler = new BleHandler(this);

    private BtSmartDeviceListener dataListener = null;
    private BluetoothDevice mDeviceToConnect = null;

    private BtSmartService btSmartService = null;
    private Context mContext;
    private boolean bleConnected = false;
    private boolean isClosing = false;
    private int autoReConnectTimes = 0;
    public static final String TAG = "ble.base";

    private int bProtocalType = BtSmartProtocalType.BtSmart_NONE;
    /**
     * If a device was set before binding finished (connectDevice returned false), the connection
     * starts here with the short timeout.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            btSmartService = ((BtSmartService.LocalBinder) service).getService();
            if (btSmartService != null) {
                Log.i(TAG, "service connected, connect BLE as Client.");
                if (mDeviceToConnect != null) {
                    btSmartService.connectAsClient(mDeviceToConnect, bleHandler);
                    bleHandler.sendEmptyMessageDelayed(BEvent.EvCONNECTTIMEOUT, CONNECT_TIMER_SHORT);
                }
            }
        }

        // Clearing the device as well stops any later reconnect attempt.
        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "bt smart onServiceDisconnected");
            btSmartService = null;
            mDeviceToConnect = null;
        }
    };

    /**
     * Binding is asynchronous, so btSmartService stays null until onServiceConnected; name must be
     * non-null because getPttTypeByName calls methods on it.
     */
    public BtSmartConnection(Context context, String name, BtSmartDeviceListener listener) {
        Log.d(TAG, "BtSmartConnection");
        mContext = context;
        dataListener = listener;
        bProtocalType = getPttTypeByName(name);

        mContext.bindService(new Intent(mContext, BtSmartService.class),
                mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The exact TL-PTTK test comes first because the contains test would otherwise catch it as
     * NORMAL; "TL-PTT2" gives NORMAL, while PTT-Z needs an exact match.
     */
    private int getPttTypeByName(String name) {
        if (name.equals("TL-PTTK")) {
            return BtSmartProtocalType.BtSmart_SIMPLE;
        } else if (name.contains("TL-PTT")) {
            return BtSmartProtocalType.BtSmart_NORMAL;
        } else if (name.equals("PTT-Z")) {
            return BtSmartProtocalType.BtSmart_PRYME;
        } else
            return BtSmartProtocalType.BtSmart_NONE;
    }

    public void close() {
        Log.i(TAG, "release j-ble connection. connected:" + bleConnected);

        // Clearing every queued message first stops any timeout or reconnect from firing after
        // close.
        bleHandler.removeCallbacksAndMessages(null);
        if (bleConnected) {
            bleConnected = false;
            if (dataListener != null)
                dataListener.onConnectStateChanged(-1);

        }

        // The device is dropped and the binding released even if the bind has not completed yet,
        // so a late onServiceConnected connects nothing.
        mDeviceToConnect = null;
        if (btSmartService != null) {
            btSmartService.disconnect();
            btSmartService = null;
        }
        // isClosing ensures unbindService runs once, since Android throws on unbinding a
        // connection that is not bound.
        if (!isClosing) {
            isClosing = true;
            mContext.unbindService(mServiceConnection);
        }
    }

    /**
     * The device is stored even without a service so onServiceConnected can connect it later;
     * false means deferred, not failed.
     */
    boolean connectDevice(BluetoothDevice dev) {
        Log.d(TAG, "connectDevice btSmartService:" + btSmartService);
        mDeviceToConnect = dev;

        if (btSmartService != null) {
            btSmartService.connectAsClient(dev, bleHandler);
            bleHandler.sendEmptyMessageDelayed(BEvent.EvCONNECTTIMEOUT, CONNECT_TIMER_SHORT);
            return true;
        }

        return false;
    }

    /**
     * Gives NONE while not connected, whatever the name matched.
     */
    int getbProtocalType() {
        if (bleConnected)
            return bProtocalType;

        return BtSmartProtocalType.BtSmart_NONE;
    }

    /**
     * True only while connected here and the service also reports that address connected.
     */
    boolean isDeviceConnected(String address) {
        if (bleConnected && btSmartService.isDeviceConnected(address))
            return true;

        return false;
    }

    /**
     * The reply arrives later as a battery-level value and reaches onBatteryLevelReported; nothing
     * is sent while not connected.
     */
    void issueBatteryGetCmd() {
        if (bleConnected) {
            btSmartService.requestCharacteristicValue(REQUEST_BATTERY,
                    BtSmartUuid.getUuid(BtSmartUuid.BATTERY_SERVICE),
                    BtSmartUuid.getUuid(BtSmartUuid.BATTERY_LEVEL),
                    bleHandler);
        }
    }

    /**
     * Returns whether the write was issued, not whether it succeeded; a failure returns as
     * MESSAGE_REQUEST_FAILED with REQUEST_TL_CMD.
     */
    boolean issueBleCommand(byte[] val) {
        if (bleConnected) {
            btSmartService.writeCharacteristicValue(REQUEST_TL_CMD,
                    BtSmartUuid.getUuid(BtSmartUuid.PTT_SERVICE),
                    BtSmartUuid.getUuid(BtSmartUuid.PTT_CMD),
                    val, bleHandler);

            return true;
        }
        return false;
    }

    /**
     * Writes the same PTT_CMD characteristic through performDirectWrite; the data is dropped
     * without notice while not connected.
     */
    void issueDirectWrite(byte[] val) {
        if (bleConnected) {
            btSmartService.performDirectWrite(REQUEST_SEND_MEDIA,
                    BtSmartUuid.getUuid(BtSmartUuid.PTT_SERVICE),
                    BtSmartUuid.getUuid(BtSmartUuid.PTT_CMD),
                    bleHandler,
                    val);
        }
    }

    /**
     * The handler reads dataListener on each message, so a new listener gets the next callback,
     * and null silences them.
     */
    void setDeviceListener(BtSmartDeviceListener listener) {
        dataListener = listener;
    }
}
