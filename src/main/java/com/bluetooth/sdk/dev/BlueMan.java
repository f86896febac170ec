/*
 * Coordinates a phone's Bluetooth push-to-talk accessories and reports every state change to the
 * caller's Handler as messages whose arg1 is Event.EvIM or Event.EvFSM. Classic headsets are
 * tracked through BluetoothClassic ACL/HFP callbacks, and an SPP session (JhsPttConnection) can be
 * layered on a matching HFP device. BLE handsets are found with BleScanner and driven through a
 * JBleConnection. The BLE and SPP paths exclude each other: switching BLE on or off first tears
 * down the SPP session. Once a BLE address has been chosen with connectDevice, an unexpected drop
 * or the screen turning on starts a new scan for that address and reconnects.
 */
package com.bluetooth.sdk.dev;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bluetooth.sdk.entity.Constant;
import com.bluetooth.sdk.entity.Event;
import com.bluetooth.sdk.entity.SubEvent;

/**
 *  描述：蓝牙管理类
 */
public class BlueMan {
    public final static String TAG = "blue.man";

    /**
     * Device-name prefixes. JMI_BT is matched with contains() against the HFP device name, and
     * JMI_BLE is compared exactly to decide whether BLE LED and carry commands are sent.
     */
    public final static String JMI_BT = "TL-PTT0";  // 经典蓝牙设备名称
    public final static String JMI_BLE = "TL-PTTB"; // BLE蓝牙设备名称
    public final static String VMOTO_BT = "Vimoto";
    public final static String PRYME_BT = "PTT-";
    /**
     * Connection names passed to the PTT connections; JMI_PTT is later compared with getName() to
     * recognise the classic SPP link.
     */
    private final static String JMI_PTT = "jhs";    // 经典蓝牙通讯方式
    private final static String BLE_PTT = "ble";    // BLE蓝牙通讯方式
    private final static String PRYME_PTT = "pryme"; // 其他蓝牙通讯方式

    /**
     * 3 * 60 * 1000 = 180000 ms, the shortest gap allowed between two battery queries.
     */
    private final static int MIN_GET_BATTERY_INTERVAL = 3 * 60 * 1000;
    private static final int START_SPP_DELAYED = 500;

    private Context mContext = null;
    private Handler mHandler = null;

    private BleScanner bleScanner = null; // 蓝牙搜索类
    /**
     * Set only by connectDevice and cleared by stopBle; while non-null, getBleStatus reports
     * bleStatus and drops or screen-on trigger an automatic reconnect to this address.
     */
    private String connectAddr = null; // 连接的蓝牙地址，如果本地没有连接过，则为null
    // 屏幕是否亮起
    private boolean isScreenOn = true;
    // 0: BLE设备未连接，
    // 1: BLE设备已连接，
    // 2: BLE设备正在连接中，
    // 3: 正在扫描BLE蓝牙设备，
    // 4: 空闲（未连接且未扫描），
    // 5: 蓝牙设备搜索已停止，按钮需要重新回到待搜索状态
    private int bleStatus = Constant.BLE_NONE;
    /**
     * Static, so it is shared by all BlueMan instances and starts as true even though no SPP
     * connection exists yet.
     */
    private static boolean isBltSppOn = true;
    private BluetoothClassic bluetoothClassic = null;
    private PttConnection pttConnection = null;

    /**
     * hfpConnected, aclConnected and sppConnected de-duplicate events, so each disconnect is
     * posted once per connect.
     */
    private boolean hfpConnected = false;
    private boolean aclConnected = false;
    private boolean sppConnected = false;
    private String currentBltName = null;
    private String currentBltAddress = null;
    /**
     * Attempt counter for waitSystemTurnOnBluetooth, reset to 1 by setScreenOn.
     */
    private int waitBltTimes = 0;

    public BlueMan(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        // BluetoothClassic delivers ACL/HFP events to AclStateListener from here on, until release
        // closes it.
        bluetoothClassic = new BluetoothClassic(context, handler, new AclStateListener());
    }

    // 蓝牙连接状态监听器，接收蓝牙设备连接/断开，以及设备连接成功之后的音频连接/断开事件
    private class AclStateListener implements BluetoothClassic.BltAclStateListener {

        @Override
        public void onAclStateChanged(String btAddress, String btname, int state) {
            Log.i(TAG, "BltAclStateListener bltListener " + btAddress + " : " + btname + " state:" + state);
            switch (state) {
                case SubEvent.EvBltHFPConnected:
                    aclConnected = true;
                    hfpConnected = true;
                    currentBltName = btname;
                    currentBltAddress = btAddress;
                    // The init request carries the device name, and it is sent 1000 ms after the
                    // HFP connect rather than at once.
                    Message msg = mHandler.obtainMessage(SubEvent.EvBltInitRequest, Event.EvFSM, 0, btname);
                    mHandler.sendMessageDelayed(msg, 1000);
                    break;
                case SubEvent.EvAclDisconnected:
                    // Reports the disconnect only if a connect was recorded, so repeated
                    // disconnect events post nothing more.
                    if (aclConnected) {
                        aclConnected = false;
                        // The deinit request goes out only when the disconnected address is the
                        // HFP device's; currentBltAddress is always set whenever hfpConnected
                        // became true.
                        if (hfpConnected && currentBltAddress.equals(btAddress)) {
                            hfpConnected = false;
                            mHandler.obtainMessage(SubEvent.EvBltDeinitRequest, Event.EvFSM, 0).sendToTarget();
                        }
                        // arg2 of EvACLCONNECTIVITY is 0 for disconnected and 1 for connected.
                        mHandler.obtainMessage(Event.EvACLCONNECTIVITY, Event.EvIM, 0, btname).sendToTarget();
                    }
                    break;
                case SubEvent.EvPhoneBltClosed:
                    if (aclConnected) {
                        aclConnected = false;
                        // Uses the name stored at the last HFP connect, which is null if HFP never
                        // connected.
                        mHandler.obtainMessage(Event.EvACLCONNECTIVITY, Event.EvIM, 0, currentBltName).sendToTarget();
                    }
                    break;
                case SubEvent.EvAclConnected:
                    // While HFP is connected a plain ACL connect is not reported.
                    if (!hfpConnected) {
                        aclConnected = true;
                        mHandler.obtainMessage(Event.EvACLCONNECTIVITY, Event.EvIM, 1, btname).sendToTarget();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // BLE蓝牙连接状态监听器，接收BLE蓝牙设备状态，如已连接，已断开等状态事件
    private PttConnection.OnDeviceChangedListener bleListener = new PttConnection.OnDeviceChangedListener() {
        @Override
        public void onDeviceState(int state, String pttName) {
            Log.i(TAG, "onDeviceState pttname:" + pttName + " status:" + state);
            // State 1 maps to BLE_CONNECTED, and every other value maps to BLE_DISCONNECTED.
            bleStatus = state == 1 ? Constant.BLE_CONNECTED : Constant.BLE_DISCONNECTED;
            mHandler.obtainMessage(Event.EvBLESTATUS, Event.EvIM, bleStatus).sendToTarget();

            // Only state -1 with the screen on and a chosen address triggers reconnection; other
            // disconnect values only update the status.
            if (isScreenOn && connectAddr != null && state == -1) {
                Log.i(TAG, "un-expected ble dis-connected, auto reconnect.");
                // 蓝牙断开，自动重试连接。
                startBleAutoConnect();
            }
        }
    };

    /**
     * BLE connection created and closed only in setBlePttOn; it may be the same object as
     * pttConnection, which the LED methods check.
     */
    private JBleConnection bPttConnection = null;//连接器
    private boolean isJBleHandset = false;

    public interface OnBleScanListener {
        /**
         * 搜索到蓝牙设备时会触发此回调
         *
         * @param pttName   蓝牙名称
         * @param pttDevice 蓝牙设备
         */
        public void onBleDeviceFound(String pttName, BluetoothDevice pttDevice);
    }

    /**
     * 开始搜索BLE蓝牙设备，并通过监听器返回搜索结果
     *
     * @param listener
     */
    public boolean startScanner(final OnBleScanListener listener) {
        // A second call while a scanner exists creates nothing and only returns that scanner's
        // state.
        if (bleScanner == null) {
            nextBleStatus(Constant.BLE_SCANNING);
            bleScanner = new BleScanner(mContext, new BleScanner.BleScannerListener() {
                @Override
                public void onBlePttFound(BleScanner.ScanInfo info) {
                    // A null result is treated as the end of the scan: the scanner is dropped and
                    // the status returns to BLE_NONE.
                    if (info == null) {
                        bleScanner = null;
                        nextBleStatus(Constant.BLE_NONE);
                    } else if (listener != null) {
                        listener.onBleDeviceFound(info.name, info.device);
                    }
                }
            });
        }
        return bleScanner.isScanning();
    }

    // 指定蓝牙设备，开始自动重试连接。
    private void startBleAutoConnect() {
        Log.i(TAG, "startBleAutoConnect, ble scanning:" + (bleScanner != null));
        // Does nothing while a scan is already running, so repeated drop events do not stack
        // scanners.
        if (bleScanner != null && bleScanner.isScanning()) {
            return;
        }
        // Closes any old BLE connection (and the SPP session) before scanning, so
        // setBlePttOn(on=true) can create a new one.
        setBlePttOn(null, null, false);

        nextBleStatus(Constant.BLE_SCANNING);
        bleScanner = new BleScanner(mContext, new BleScanner.BleScannerListener() {
            @Override
            public void onBlePttFound(BleScanner.ScanInfo info) {
                // When the scan ends without a match the status becomes BLE_SCAN_STOPPED; devices
                // with other addresses are ignored.
                if (info == null) {
                    Log.i(TAG, "startBleAutoConnect, timeout");
                    bleScanner = null;
                    nextBleStatus(Constant.BLE_SCAN_STOPPED);
                } else if (info.address.equals(connectAddr)) {
                    Log.i(TAG, "startBleAutoConnect, found connectAddr:" + connectAddr);
                    bleScanner.release();
                    bleScanner = null;
                    nextBleStatus(Constant.BLE_CONNECTING);
                    setBlePttOn(info.name, info.device, true);
                }
            }
        });
    }

    /**
     * An active scanner takes priority, and the stored status counts only once a device has been
     * chosen; for example bleStatus BLE_CONNECTED with connectAddr null returns BLE_NONE.
     */
    public int getBleStatus() {
        if (bleScanner != null) {
            return Constant.BLE_SCANNING;
        }
        if (connectAddr != null) {
            return bleStatus;
        }
        return Constant.BLE_NONE;
    }

    // 设置BLE监听器事件状态，连接，断开，搜索等状态
    private void nextBleStatus(int nextBleStatus) {
        bleStatus = nextBleStatus;
        mHandler.obtainMessage(Event.EvBLESTATUS, Event.EvIM, bleStatus).sendToTarget();
    }

    /**
     * 连接指定的BLE蓝牙设备，
     *
     * @param btAddress 蓝牙MAC地址
     * @return 设备是否开始连接
     */
    public boolean connectDevice(String btAddress) {
        // Connecting works only during a running scan and only for an address that scanner has
        // seen; in that case the scan is stopped and BLE_SCAN_STOPPED is posted even if the
        // address is unknown.
        if (bleScanner != null && bleScanner.isScanning()) {
            BleScanner.ScanInfo info = bleScanner.getDeviceByAddress(btAddress);
            bleScanner.release();
            bleScanner = null;
            mHandler.obtainMessage(Event.EvBLESTATUS, Event.EvIM, Constant.BLE_SCAN_STOPPED).sendToTarget();

            if (info != null) {
                connectAddr = btAddress;
                boolean result = setBlePttOn(info.name, info.device, true);
                if (result)
                    nextBleStatus(Constant.BLE_CONNECTING);
                else
                    nextBleStatus(Constant.BLE_NONE);
                return result;
            }
        }
        return false;
    }

    /**
     * 停止搜索并断开已连接上的BLE蓝牙设备
     */
    public void stopBle() {
        // Stops any scan, forgets the chosen address so no auto-reconnect happens, closes the link
        // and reports BLE_NONE.
        if (bleScanner != null) {
            mHandler.obtainMessage(Event.EvBLESTATUS, Event.EvIM, Constant.BLE_SCAN_STOPPED).sendToTarget();
            bleScanner.release();
            bleScanner = null;
        }
        if (connectAddr != null) {
            connectAddr = null;
            setBlePttOn(null, null, false);
        }
        nextBleStatus(Constant.BLE_NONE);
    }

    private boolean setBlePttOn(String name, BluetoothDevice btDevice, boolean on) {
        Log.i(TAG, "setBlePttOn on：" + on + " bPttConnection:" + bPttConnection);
        // Any BLE on or off request leaves the SPP session first and clears the static flag.
        if (isBltSppOn && pttConnection != null) {
            leaveBltHsPtt();
            isBltSppOn = false;
        }
        // A new connection is made only when none exists, so on=true with a live or
        // not-yet-cleared connection returns false; name must be non-null here because of equals.
        if (on && bPttConnection == null) {
            BtSmartConnection connection = new BtSmartConnection(mContext, name, null);
            bPttConnection = new JBleConnection(name, mContext, mHandler, bleListener, BLE_PTT, connection);
            bPttConnection.waitConnection(btDevice);
            isJBleHandset = name.equals(JMI_BLE);
            return true;
        } else if (!on && bPttConnection != null) {
            // If pttConnection points to the same object it is cleared too, so it cannot be used
            // after close.
            if (bPttConnection == pttConnection) pttConnection = null;
            isJBleHandset = false;
            bPttConnection.close();
            // The field is cleared 10 ms later on the handler, so calls in that window still see
            // the closed object.
            mHandler.postDelayed(new Runnable() {//延迟释放连接对象
                @Override
                public void run() {
                    bPttConnection = null;
                }
            }, 10);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 开启或关闭经典蓝牙BLT-HS的SPP服务
     *
     * @return 返回是否开启成功
     */
    public boolean setBltSppOn(boolean on) {
        // Returns true only when SPP was off and now starts; switching it off, or asking for the
        // current state, returns false.
        if (!isBltSppOn && on){
        	return isBltSppOn = turnOnBltHsSpp();
        }
        else if (isBltSppOn && !on) {
            isBltSppOn = false;
            leaveBltHsPtt();

            return false;
        }
        return false;
    }

    private boolean turnOnBltHsSpp() {
        //当前HFP设备名称包含JMI_BT时，建立SPP连接
        BluetoothDevice hfpDevice = bluetoothClassic.getCurrentHFPDevice();
        // SPP starts only when an HFP device is connected and its name contains JMI_BT.
        boolean ret = hfpDevice != null && hfpDevice.getName().contains(JMI_BT);
        if (ret) {
            String btName = hfpDevice.getName();
            String btAddress = hfpDevice.getAddress();
            Log.i(TAG, "dalrovo " + btName + " used.");

            // Stays false until sppListener reports state 1.
            sppConnected = false;
            pttConnection = new JhsPttConnection(btAddress, mContext, mHandler, sppListener, JMI_PTT);
        }
        return ret;
    }

    private PttConnection.OnDeviceChangedListener sppListener = new PttConnection.OnDeviceChangedListener() {
        @Override
        public void onDeviceState(int state, String name) {
            Log.i(TAG, "OnDeviceChangedListener sppListener: " + name + " -> " + state);
            // State 1 posts EvGAIASTATUS with arg2 1; state 0 posts arg2 0 only if SPP was
            // connected, and other states are ignored.
            switch (state) {
                case 1:
                    mHandler.obtainMessage(Event.EvGAIASTATUS, Event.EvIM, 1).sendToTarget();
                    sppConnected = true;
                    break;
                case 0:
                    if (sppConnected) {
                        sppConnected = false;
                        mHandler.obtainMessage(Event.EvGAIASTATUS, Event.EvIM, 0).sendToTarget();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Does not change isBltSppOn; callers set it. EvTLPTTDEACTIVED is posted on every call, even
     * when no connection existed.
     */
    private void leaveBltHsPtt() {
        Log.i(TAG, "leave bluetooth hs.");
        if (pttConnection != null) {
            pttConnection.close();
            pttConnection = null;
        }
        if (sppConnected) {
            sppConnected = false;
            mHandler.obtainMessage(Event.EvGAIASTATUS, Event.EvIM, 0).sendToTarget();
        }

        mHandler.obtainMessage(Event.EvTLPTTDEACTIVED, Event.EvIM, 0).sendToTarget();
    }

    public boolean isSppConnected() {
        return sppConnected;
    }

    public boolean isBlePtt() {
        // Checks pttConnection, not bPttConnection, so it reports true only when the shared object
        // has the BLE type.
        return this.pttConnection != null && this.pttConnection.getPttType() == Constant.PTT_TYPE_BLE;
    }

    public void cutBltHandset() {
        if (isBltSppOn) {
            Log.i(TAG, "BLT-HS auth error, cut!");
            isBltSppOn = false;
            leaveBltHsPtt();
        }
    }

    /**
     * An existing SPP session is closed without posting EvTLPTTDEACTIVED before it is restarted;
     * turning off goes through leaveBltHsPtt, which does post it.
     */
    public void innerSetBltHsPttOn(boolean on) {
        if (isBltSppOn) {
            if (sppConnected) {
                sppConnected = false;
                mHandler.obtainMessage(Event.EvGAIASTATUS, Event.EvIM, 0).sendToTarget();
            }
            if (pttConnection != null) {
                pttConnection.close();
                pttConnection = null;
            }
        }
        if (on) {
            isBltSppOn = turnOnBltHsSpp();
        } else {
            leaveBltHsPtt();
        }
    }

    /**
     * 释放蓝牙占用的资源
     */
    public void release() {
        // Leaves SPP before closing BluetoothClassic; the BLE connection and any scan are not
        // touched here.
        if (isBltSppOn) {
            leaveBltHsPtt();
        }
        if (bluetoothClassic != null) {
            bluetoothClassic.close();
            bluetoothClassic = null;
        }
    }

    public void setScreenOn(boolean on) {
        Log.i(TAG, "setScreenOn bleStatus:" + bleStatus + " bPttConnection:" + bPttConnection);
        isScreenOn = on;
        // Checks are made only when the screen turns on and a BLE address is remembered; turning
        // the screen off just blocks auto-reconnect in bleListener.
        if (on && connectAddr != null) {
            if (!isBluetoothTurnOn()) {
                //系统蓝牙未打开，断开BLE连接
                setBlePttOn(null, null, false);
                nextBleStatus(Constant.BLE_DISCONNECTED);
            }
            // If Bluetooth is on, the stored connection is tested against connectAddr: a live one
            // syncs the status to BLE_CONNECTED, and a stale one is closed and marked
            // disconnected.
            if (bleStatus != Constant.BLE_DISCONNECTED) {
                if (bPttConnection != null && bPttConnection.isDeviceConnected(connectAddr)) {
                    if (bleStatus != Constant.BLE_CONNECTED) {
                        nextBleStatus(Constant.BLE_CONNECTED);
                    }
                    Log.i(TAG, "sync ble status return true.");
                } else {
                    //连接已失效，断开后重新连接
                    Log.i(TAG, "shutdown ble bPttConnection:" + bPttConnection);
                    setBlePttOn(null, null, false);

                    nextBleStatus(Constant.BLE_DISCONNECTED);
                }
            }
            // Every path that ends disconnected starts polling for the adapter and then
            // reconnects; for example, with Bluetooth off the link is closed and polling starts.
            if (bleStatus == Constant.BLE_DISCONNECTED) {
                waitBltTimes = 1;
                waitSystemTurnOnBluetooth();
            }
        }
    }

    @TargetApi(18)
    private boolean isBluetoothTurnOn() {
        // Reads the adapter's enabled flag through BluetoothManager, which needs API level 18.
        return ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter().isEnabled();
    }

    private void waitSystemTurnOnBluetooth() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // With the adapter on, startBleAutoConnect is called, which skips its work if a
                // scan is already running.
                if (isBluetoothTurnOn()) startBleAutoConnect();
                else {
                    Log.i(TAG, "bluetooth is off " + waitBltTimes + " times");

                    ++waitBltTimes;
                    // Starting from 1, checks run with counts 1 to 9 one second apart; at the
                    // ninth failure the count reaches 10 and polling stops.
                    if (waitBltTimes < 10) waitSystemTurnOnBluetooth();
                }
            }
        }, 1000);
    }

    public void alert2Bluetooth(int codeTone) {
        // Only for a connected classic SPP link; SCO is unmuted first, and the tone code is OR-ed
        // with the PLAY_TONE flag.
        if (pttConnection != null && pttConnection.getName().equals(JMI_PTT) && sppConnected) {
            if (isScoMuted) setScoMuteOn(false);
            pttConnection.asyncResetDevice(codeTone | PttConnection.PLAY_TONE);
        }
    }

    public void asyncSppCommand(int command) {
        // SCO start and reset go to BluetoothClassic; any other command goes to the SPP
        // connection, otherwise to the BLE one, otherwise nowhere.
        if (command == PttConnection.RESET_SCO) {
            bluetoothClassic.hfpConnectSco(false);
        } else if (command == PttConnection.START_SCO) {
            bluetoothClassic.hfpConnectSco(true);
        } else if (pttConnection != null) {
            pttConnection.asyncResetDevice(command);
        } else if (bPttConnection != null) {
            bPttConnection.asyncResetDevice(command);
        }
    }

    public void delayResetBluetooth(int delayMillis) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The connection is checked when the delay expires, not when the call is made.
                if (pttConnection != null) {
                    pttConnection.asyncResetDevice(PttConnection.CHIP_RESET);
                }
            }
        }, delayMillis);
    }

    private long lastGetBatteryTime = 0L;

    public void getBltBatteryLevel() {
        long curTime = System.currentTimeMillis();
        // lastGetBatteryTime starts at 0, so the first call always queries; for example, calls
        // 60000 ms later are ignored until more than 180000 ms have passed. The time is stored
        // even when no connection exists.
        if (curTime - lastGetBatteryTime > MIN_GET_BATTERY_INTERVAL) {
            if (pttConnection != null) {
                pttConnection.asyncGetBattery();
            } else if (bPttConnection != null) {
                bPttConnection.asyncGetBattery();
            }
            lastGetBatteryTime = curTime;
        }
    }

    public boolean hasBluetoothNotify() {
        // Same condition alert2Bluetooth uses before sending tones.
        return pttConnection != null && pttConnection.getName().equals(JMI_PTT) && sppConnected;
    }

    /**
     * 获取已连接的经典蓝牙设备（该设备包含手机蓝牙，便携台BLT-HS）
     *
     * @return
     */
    public BluetoothDevice getCurrentHfpDevice() {
        return bluetoothClassic != null ? bluetoothClassic.getCurrentHFPDevice() : null;
    }

    /**
     * Ble设备发射时Tx灯是否亮起
     * @param on
     */
    public void setTxLedOn(boolean on) {
        if (!isJBleHandset) return;
        // Sent only on the BLE connection and only when it is not also pttConnection; the numbers
        // are the device's command codes.
        if (bPttConnection != pttConnection) {
            bPttConnection.asyncResetDevice(on ? 2 : 4);
        }
    }

    /**
     * Ble设备接收时Rx灯是否亮起
     * @param on
     */
    public void setRxLedOn(boolean on) {
        if (!isJBleHandset) return;
        if (bPttConnection != pttConnection) {
            bPttConnection.asyncResetDevice(on ? PttConnection.RX_LED_ON : PttConnection.RX_LED_OFF);
        }
    }

    /**
     * Ble设备的背负模式
     * @param on
     */
    public void setCarryOn(boolean on) {
        if (!isJBleHandset) return;
        Log.i(TAG, "set carry on " + on);
        // Unlike the LED methods, no check against pttConnection is made here.
        bPttConnection.asyncResetDevice(on ? PttConnection.CARRY_ON : PttConnection.CARRY_OFF);
    }

    //---------------- HFP：硬蓝牙时 ----------------------
    private boolean isScoMuted = false;

    /**
     * 做静音处理
     *
     * @param isMuted
     */
    public void setScoMuteOn(boolean isMuted) {
        // The mute flag changes only when a command is actually sent, which keeps
        // alert2Bluetooth's unmute check in step with the device.
        if (pttConnection != null) {
            pttConnection.asyncResetDevice(isMuted ? PttConnection.MUTE_AMP : PttConnection.UNMUTE_AMP);
            isScoMuted = isMuted;
        }
    }

    /**
     * 设置SCO麦克风状态
     *
     * @param isMic
     */
    public void setScoMicOn(boolean isMic, boolean modeBgm) {
        if (pttConnection == null) return;

        int micVal;
        // Only SPP and BLE connection types take mic commands; modeBgm picks MIC_ON or MIC_ON_NM
        // for on, while off is MIC_OFF in both modes.
        if (pttConnection.getPttType() == Constant.PTT_TYPE_SPP || pttConnection.getPttType() == Constant.PTT_TYPE_BLE) {
            if (modeBgm) {
                micVal = isMic ? PttConnection.MIC_ON : PttConnection.MIC_OFF;
                pttConnection.asyncResetDevice(micVal);
            } else {
                micVal = isMic ? PttConnection.MIC_ON_NM : PttConnection.MIC_OFF;
                pttConnection.asyncResetDevice(micVal);
            }
        }
    }

}
