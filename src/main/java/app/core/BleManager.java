/*
 * Tracks Bluetooth LE push-to-talk devices found by the SDK Controller and turns its bus events
 * into device-list updates and talk requests. The singleton registers itself on EventBus when
 * built and reads the stored on/off switch. Scan results whose names contain "ptt" go into a set
 * filtered by name, status events update the selected device's state, and key events start or stop
 * talking through TalkManager. Selecting a device turns its link on in the Controller and stores
 * its name and address. Most changes post event 20 so listeners can reload the list.
 */
package app.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bluetooth.sdk.Controller;
import com.bluetooth.sdk.entity.Constant;
import com.dalrovo.tourling_for_work.R;

import model.BleDevice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BleManager {
    private static BleManager instance;

    /**
     * Built lazily under the class lock, so the constructor's EventBus registration happens once,
     * on the first call.
     */
    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();//only create this instance and hold
        }
        return instance;
    }

    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    /**
     * addDevice checks names before adding, so each device name appears in this set at most once.
     */
    private Set devices = new HashSet(); //avoid adding device repeately
    /**
     * Rebuilt from devices on every getDeviceList call; its order follows the HashSet's iteration
     * order.
     */
    private ArrayList deviceList;
    private BleDevice selectedDevice;
    private boolean enabled;
    private boolean scanning = false;
    private static final UUID serviceUuid = UUID.fromString("0000a2a0-0000-1000-8000-00805f9b34fb");
    /**
     * Collects the names already held and adds the device only if its name is new; for example, a
     * second scan result named "PTT-1" is dropped. Event 20 is posted either way, so listeners
     * refresh even when nothing was added.
     */
    private void addDevice(BleDevice device) {
        ArrayList names = new ArrayList();
        ArrayList deviceList = new ArrayList(devices);
        for(int i = 0; i < deviceList.size(); i++) {
            BleDevice dev = (BleDevice) (deviceList.get(i));
            names.add(dev.name);
        }
        if(!names.contains(device.name)) { //check device name to prevent repeatly add.
            devices.add(device);
        }
        // 20: device list changed
        EventBus.getDefault().post(new EventMessage(20, 0, 0,null,null));
    }

    //return the device list
    private ArrayList getDeviceList() {
        // A fresh copy is made per call, and getDevice and getDeviceCount each rebuild it. An
        // index taken from getDeviceCount therefore stays meaningful only while the set is
        // unchanged.
        deviceList = new ArrayList();
        deviceList.addAll(devices);
        return deviceList;
    }

    /**
     * Registration is guarded because EventBus.register throws if the subscriber is already
     * registered.
     */
    private BleManager() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Only a stored "1" turns scanning on; an empty value or any other string leaves it off.
        String content = SettingsStore.getInstance().getValue("ble_open");
        if (TextUtils.isEmpty(content)) {
            enabled = false;// default bluetooth off
        } else {
            enabled = content.equals("1");// 1 bluetooth on 0 bluetooth off
        }
    }

    /**
     * Handles three SDK codes. 2054 carries key state in arg1, 2052 carries a Controller status in
     * arg1, and 2051 carries a BluetoothDevice in obj. Other codes are ignored. With EventBus's
     * default thread mode this runs on the posting thread.
     */
    @Subscribe
    public void onEvents(EventMessage message) {

        switch (message.what) {
            case 2054: //ptt key down/up
                int key_value = message.arg1;
                // arg1 of 1 requests talk and 0 releases it; any other value only logs.
                if(key_value == 1) {
                    Log.i("blemanager","bluetooth ptt down=>BLE_SCANNING");
                    TalkManager.getInstance().requestTalk();
                } else if(key_value == 0) {
                    TalkManager.getInstance().releaseTalk();
                    Log.i("blemanager","bluetooth ptt up=>BLE_SCANNING");
                }
                Log.i("blemanager","MC_BT_KEY_DOWN_UP_CHANGE=>");
                break;
            case 2052: //bluetooth status change
                int param = message.arg1;
                switch (param) {
                    // Connection states are written to selectedDevice, the last device picked
                    // through selectDevice. With none picked, only the refresh event is posted.
                    case Constant.BLE_CONNECTED:
                        if (selectedDevice != null) {
                            selectedDevice.state = BleDevice.DeviceState.CONNECTED;
                        }
                        EventBus.getDefault().post(new EventMessage(20, 0, 0,null,null));
                        Log.i("blemanager","ble find device status=>BLE_CONNECTED");
                        break;
                    case Constant.BLE_CONNECTING:
                        if (selectedDevice != null) {
                            selectedDevice.state = BleDevice.DeviceState.CONNECTING;
                        }
                        EventBus.getDefault().post(new EventMessage(20, 0, 0,null,null));
                        Log.i("blemanager","ble find device status=>BLE_CONNECTING");
                        break;
                    // Scan start and stop are forwarded as codes 18 and 19; the device list itself
                    // is not touched.
                    case Constant.BLE_SCANNING:
                        EventBus.getDefault().post(new EventMessage(18, 0, 0,null,null));
                        Log.i("blemanager","ble find device status=>BLE_SCANNING");
                        break;
                    case Constant.BLE_SCAN_STOPPED:
                        EventBus.getDefault().post(new EventMessage(19, 0, 0,null,null));
                        Log.i("blemanager","ble find device status=>BLE_SCANNING_STOP");
                        break;
                    case Constant.BLE_DISCONNECTED:
                        if (selectedDevice != null) {
                            selectedDevice.state = BleDevice.DeviceState.DISCONNECTED;
                        }
                        EventBus.getDefault().post(new EventMessage(20, 0, 0,null,null));
                        Log.i("blemanager","ble find device status=>BLE_DISCONNECTED");
                        break;
                }
                break;

            case 2051://got scan result
                BluetoothDevice bluetoothDevice = (BluetoothDevice) message.obj;
                // Keeps only named devices whose name contains "ptt" in any letter case; for
                // example, "Mic-PTT" passes and an unnamed device is skipped.
                if (bluetoothDevice != null && bluetoothDevice.getName() != null && bluetoothDevice.getName().toLowerCase().contains("ptt")) {
                    Log.i("blemanager","ble find device:(name:"+bluetoothDevice.getName()+", addr:"+bluetoothDevice.getAddress()+", type:"+bluetoothDevice.getType()+")");
                    addDevice(new BleDevice(bluetoothDevice.getName(), "PTT", R.drawable.ptt_radio_icon, false, BleDevice.DeviceState.FOUND, bluetoothDevice));
                }
                break;
        }
    }

    /**
     * Stops scanning, closes the Controller and forgets all found devices. The selectedDevice
     * field and the saved device keys are left as they are.
     */
    public void reset() {
        Controller.getInstance().bleStopScan();
        Controller.getInstance().close();
        devices.clear();
        EventBus.getDefault().post(new EventMessage(20, 0, 0,null,null));
    }

    /**
     * id must lie in 0..getDeviceCount()-1, because ArrayList.get throws before the null check is
     * reached. Picking an already selected device deselects it and turns its link off.
     */
    public void selectDevice(int id) {
        selectedDevice = getDevice(id);
        if (selectedDevice == null) {
            return;
        }
        if (selectedDevice.selected) {
            //selected
            selectedDevice.selected = false;
            Controller.getInstance().setBleOn(selectedDevice.device.getAddress(),false);
            return;
        }
        // current select clear last select.
        Iterator it = devices.iterator();
        // Every other selected entry is turned off first, so at most one device is left on before
        // the new one is switched on and saved.
        while (it.hasNext()) {
            BleDevice device = (BleDevice) it.next();
            if (device.selected) {
                device.selected = false;
                Controller.getInstance().setBleOn(device.device.getAddress(),false);
            }
        }
        selectedDevice.selected = true;
        Controller.getInstance().setBleOn(selectedDevice.device.getAddress(),true);
        saveDevice(selectedDevice);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public BleDevice getDevice(int id) {
        return (BleDevice) getDeviceList().get(id);
    }

    public int getDeviceCount() {
        return getDeviceList().size();
    }

    /**
     * Fetches the adapter and LE scanner on each call. A scan starts only when an adapter exists,
     * Bluetooth is on and the enabled switch is set. If the Controller reports any status other
     * than BLE_NONE, its scan is stopped first.
     */
    public void startScan(Context context) {
        this.context = context;

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
        scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (adapter != null && adapter.isEnabled() && enabled) { //bluetooth is on
            if(Controller.getInstance().getBleStatus()!= Constant.BLE_NONE) {
                Controller.getInstance().bleStopScan();
            }
            Log.i("blemanager", "start_scan: ==="+Controller.getInstance().bleStartScan());
        } else {
            Log.i("blemanager", "蓝牙不可用");
        }
    }

    /**
     * Writes only on a change. SettingsStore.setValue takes the value first and the key second,
     * and the constructor reads this "1"/"0" back.
     */
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            SettingsStore.getInstance().setValue(enabled ? "1" : "0","ble_open");
        }
    }

    /**
     * bleDevice.device must be non-null, since its address is read for the second key.
     */
    private void saveDevice(BleDevice bleDevice) {
        //save name and address of the last connect device.
        SettingsStore.getInstance().setValue(bleDevice.name,"ble_device_name");
        SettingsStore.getInstance().setValue(bleDevice.device.getAddress(),"ble_device_address");
    }
}
