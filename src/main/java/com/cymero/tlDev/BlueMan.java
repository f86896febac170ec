/*
 * Drives a BLE push-to-talk accessory: it scans with BleScanner, connects the chosen device
 * through JBleConnection, and reconnects automatically after an unexpected drop while the screen
 * is on. The expected order is startScanner, then connectDevice with an address the scan found,
 * and release to tear down; getBleStatus gives the combined state. Status, the remembered address
 * and the scan listener are static, so all instances share them. Some changes reach the listener
 * via nextBleStatus, others the handler as message 304 with arg1 11 and the status in arg2. The
 * context must be a Controller, since connections and PTT presses are handed to it by cast.
 */
package com.cymero.tlDev;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.RequiresPermission;

import com.cymero.sdk.Controller;
import com.cymero.tlDev.entity.Constants;

public class BlueMan {
    public static final String TAG = "blue.man";

    public static final String PRYME_BT = "PTT-";
    private static final String PRYME_PTT = "pryme";
    private static final String JMI_PTT      = "jhs";
    private static final String BLE_PTT      = "ble";
    public static final String JMI_BT = "TL-PTT0";
    public static final String JMI_BLE = "TL-PTTB";

    private Context mContext;
    private Handler mHandler;

    private BleScanner bleScanner = null;
    private boolean isScreenOn = true;
    private PttConnection pttConnection = null;
    private boolean sppConnected = false;

    private String currentBltName = null;
    private String currentBltAddress = null;

    private JBleConnection bPttConnection = null;

    private long lastGetBatteryTime = 0;
    /**
     * Battery reads are throttled to one per 180000 ms.
     */
    private static final int MIN_GET_BATTERY_INTERVAL = 3*60*1000;  //3 minutes

    public interface OnBleScanListener {
        void onBleStateChanged(int status);
        void onBleDeviceFound(String name, BluetoothDevice device);
    }

    /**
     * Static: replaced by every startScanner, cleared by release, and told of changes made through
     * nextBleStatus.
     */
    private static OnBleScanListener onBleScanListener = null;

    public BlueMan(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * Receives the events of the JBleConnection built in setBlePttOn.
     */
    private class BleListener implements OnPttDeviceListener {

        @Override
        @RequiresPermission(Manifest.permission.BLUETOOTH_SCAN)
        public void onDeviceState(int state, String name) {
            // State 1 is connected and any other value disconnected; bleStatus is set directly, so
            // only the handler message goes out and the scan listener is not told.
            bleStatus = (state == 1 ? Constants.BLE_CONNECTED : Constants.BLE_DISCONNECTED);
            mHandler.obtainMessage(304, 11, bleStatus).sendToTarget();

            // Only state -1 with the screen on and a remembered address starts auto-reconnect.
            if (isScreenOn && connectAddr != null && state == -1) {
                Log.i(TAG, "un-expected ble dis-connected, auto reconnect.");
                startBleAutoConnect();
            }
        }

        @Override
        public void onMiscEvent(int value, long time, String device) {}

        @Override
        public void onPttPressed(int value) {
            // A value of 1 means pressed and anything else released; the result goes straight to
            // the Controller.
            boolean buttonDown = (1 == value);
            ((Controller)mContext).setPttOn(buttonDown);
        }
    }

    /**
     * Static; BLE_NONE until a connection event or nextBleStatus sets it.
     */
    private static int bleStatus = Constants.BLE_NONE;
    /**
     * Address of the device to keep connected; set by connectDevice and cleared by release, it
     * gates auto-reconnect and the screen-on check.
     */
    private static String connectAddr = null;

    private void nextBleStatus(int next) {
        bleStatus = next;
        if (onBleScanListener != null) {
            onBleScanListener.onBleStateChanged(bleStatus);
        }
    }

    /**
     * A live scanner overrides everything, so during a scan this returns BLE_SCANNING even with a
     * connection; without an address the stored status is ignored.
     */
    public int getBleStatus() {
        if (bleScanner != null)
            return Constants.BLE_SCANNING;
        if (connectAddr == null)
            return Constants.BLE_NONE;
        return bleStatus;
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_SCAN)
    public boolean startScanner(OnBleScanListener listener) {
        // Stored even when a scanner already exists, so state changes go to the latest listener
        // while device reports go to the listener captured when the scanner was made.
        onBleScanListener = listener;
        if (bleScanner == null) {
            bleScanner = new BleScanner(mContext, new BleScanner.BleScanListener() {
                @Override
                public void onBlePttFound(BleScanner.ScanInfo info) {
                    // Null marks the end of the scan: the scanner is dropped and the status
                    // returns to BLE_NONE; of the found devices, only those named PTT-Z reach the
                    // listener.
                    if (info == null) {
                        bleScanner = null;
                        nextBleStatus(Constants.BLE_NONE);
                    } else if (info.name.equals("PTT-Z")) {
                        if (listener != null)
                            listener.onBleDeviceFound(info.name, info.device);
                    }
                }
            });
        }
        // False when no LE scanner was available; bleScanner then stays set until the posted null
        // report clears it.
        return bleScanner.isScanning();
    }

    @RequiresPermission(allOf={Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT})
    public boolean connectDevice(String address) {
        // Works only while a scanner exists, and the scan is stopped in every case, even when the
        // address isn't found.
        if (bleScanner != null) {
            BleScanner.ScanInfo info = bleScanner.getDeviceByAddress(address);
            bleScanner.release();
            bleScanner = null;

            if ( info == null || info.name == null) return false;
            // The address is stored before connecting, so it stays set even when setBlePttOn
            // refuses because a connection object already exists.
            connectAddr = address;
            if (setBlePttOn(info.name, info.device, true)) {
                nextBleStatus(Constants.BLE_CONNECTING);
                return true;
            }
        }
        return false;
    }

    public void getBltBatteryLevel() {
        long now = System.currentTimeMillis();
        // The first call always passes because lastGetBatteryTime starts at 0; the timestamp is
        // updated even when neither connection exists, which still delays the next try.
        if ( now - lastGetBatteryTime > MIN_GET_BATTERY_INTERVAL ) {
            if (pttConnection != null) {
                // pttConnection takes priority over the BLE connection.
                pttConnection.asyncGetBattery();
            } else if (bPttConnection != null) {
                bPttConnection.asyncGetBattery();
            }
            lastGetBatteryTime = now;
        }
    }

    public boolean hasBluetoothNotify() {
        if (pttConnection == null)
            return false;
        // True only for a connection named JMI_PTT while sppConnected is set.
        return pttConnection.getName().equals(JMI_PTT) && sppConnected;
    }

    public boolean isBluetoothTurnOn() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        return adapter.isEnabled();
    }

    public boolean isBlePtt() {
        return (pttConnection != null && pttConnection.getPttType() == PttDeviceIntf.PTT_TYPE_BLE);
    }

    /**
     * release ble resources.
     */
    @RequiresPermission(allOf={Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT})
    public void release() {
        if (bleScanner != null) {
            bleScanner.release();
            bleScanner = null;
        }
        // connectAddr is cleared before the teardown so that a disconnect event raised while
        // closing doesn't start auto-reconnect.
        if (connectAddr != null) {
            connectAddr = null;
            setBlePttOn(null, null, false);
        }
        onBleScanListener = null;
    }

    /**
     * Turning on creates a connection only when none exists, starts GATT and hands it to the
     * Controller; turning off closes the existing one and installs a ScreenPttSimulator instead.
     * Any other combination returns false and changes nothing.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    private boolean setBlePttOn(String modelName, BluetoothDevice device, boolean on) {
        if (on && bPttConnection == null ) {
            bPttConnection = new JBleConnection(modelName, mContext, mHandler, new BleListener(), BLE_PTT, device);
            bPttConnection.startConnectGatt(device);
            ((Controller)mContext).setPttConnection(bPttConnection);
            return true;
        } else if (! on && bPttConnection != null) {
            if (bPttConnection == pttConnection)
                pttConnection = null;
            bPttConnection.close();
            ((Controller)mContext).setPttConnection(new ScreenPttSimulator(mContext, mHandler));
            // The field is nulled 10 ms later through the handler, so until then a new on call
            // still sees the old object and returns false.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bPttConnection = null;
                }
            }, 10);
            return true;
        }
        return false;
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_SCAN)
    private void startBleAutoConnect() {
        Log.i(TAG, "startBleAutoConnect, ble scanning:" + (bleScanner != null));

        // A scanner that exists but no longer scans, such as one that never started, is replaced.
        if (bleScanner == null || ! bleScanner.isScanning()) {
            nextBleStatus(Constants.BLE_SCANNING);

            bleScanner = new BleScanner(mContext, new BleScanner.BleScanListener() {
                @Override
                @RequiresPermission(allOf={Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT})
                public void onBlePttFound(BleScanner.ScanInfo info) {
                    if (info == null) {
                        bleScanner = null;
                        // The scan ended without finding the remembered address: the handler is
                        // told the scan stopped and no retry starts here, while devices at other
                        // addresses are simply ignored during the scan.
                        mHandler.obtainMessage(304, 11, Constants.BLE_SCAN_STOPPED).sendToTarget();
                    } else if (info.address.equals(connectAddr)) {
                        // The scan is stopped and the dropped connection closed and cleared before
                        // connecting to the matched address.
                        bleScanner.release();
                        bleScanner = null;
                        nextBleStatus(Constants.BLE_CONNECTING);
                        // Closing and nulling directly, rather than through setBlePttOn(false),
                        // keeps the Controller's connection in place until the new one is
                        // installed and avoids the 10 ms delayed clear that would make
                        // setBlePttOn(true) refuse.
                        if (bPttConnection != null)
                            bPttConnection.close();
                        bPttConnection = null;
                        setBlePttOn(info.name, info.device, true);
                    }
                }
            });
        }
    }

    /**
     * Turning the screen off only stores the flag, which stops auto-reconnect; turning it on with
     * a remembered address re-checks the link.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    public void setScreenOn(boolean screenOn) {
        this.isScreenOn = screenOn;
        if (isScreenOn && connectAddr != null) {

            // With Bluetooth off the link is torn down and the status becomes BLE_DISCONNECTED, so
            // the next check returns.
            if ( ! isBluetoothTurnOn()) {
                setBlePttOn(null, null, false);
                nextBleStatus(Constants.BLE_DISCONNECTED);
            }

            // A disconnected status ends the check, so no reconnect starts from here.
            if (bleStatus == Constants.BLE_DISCONNECTED) {
                return;
            }

            // A missing connection, or one not connected to connectAddr, is torn down and marked
            // disconnected; otherwise the status is raised to BLE_CONNECTED if it isn't already.
            if (bPttConnection == null ||  ! bPttConnection.isDeviceConnected(connectAddr)) {

                setBlePttOn(null, null, false);
                nextBleStatus(Constants.BLE_DISCONNECTED);
            } else {
                if (bleStatus != Constants.BLE_CONNECTED)
                    nextBleStatus(Constants.BLE_CONNECTED);
                Log.i(TAG, "sync ble status return true.");
            }
        }
    }

}
