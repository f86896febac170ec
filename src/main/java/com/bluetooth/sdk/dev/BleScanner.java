/*
 * Runs one legacy Android LE scan per instance. The constructor starts it at once if the adapter
 * is on, and scanTimeout ends it after SCAN_PERIOD_MILLIS. Each advertisement is handed to the
 * shared static mHandler and parsed for a local name and service UUIDs. It is then deduplicated by
 * address against mScanDevices, given a fallback name and passed to the listener as a ScanInfo.
 * The listener gets a final null when the scan ends by timeout, by release(), or 100 ms after
 * construction with the adapter off; isScanning keeps that null to at most one. getDeviceByAddress
 * later picks a device out of the collected list.
 */
package com.bluetooth.sdk.dev;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import com.bluetooth.sdk.entity.BtSmartUuid;
import com.csr.btsmart.BtSmartService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Scan devices on android system 4.3 or up
 * include two APIs:
 *  1. public interface BleScannerListener
 *  2. class ScanInfo
 */
@TargetApi(18)
public class BleScanner {
    private final static String TAG = "ble.scanner";
	private final static int SCAN_PERIOD_MILLIS = 10000;
	/**
	 * Advertising data type codes for the complete and shortened local name fields that
	 * decodeDeviceName looks for.
	 */
	private final static int COMPLETE_LOCAL_NAME = 9;
	private final static int SHORTENED_LOCAL_NAME = 8;

    /**
     * Static, so every instance shares one handler. Scan results, the timeout and release() all go
     * through it.
     */
    private static Handler mHandler = new Handler();
    private Context mContext = null;

    // Callback by its listener
    private BleScannerListener mScanListener = null;

    // Bluetooth API
    private BluetoothAdapter mBtAdapter = null;
    private BluetoothLeScanner mBtScanner = null;
    /**
     * Set true by the constructor, even with the adapter off. It goes false after the timeout or
     * release().
     */
    private boolean isScanning;

    // internal ble device list for scanning result
    private List<ScanInfo> mScanDevices = new ArrayList<ScanInfo>();

    // BLE device descriptor
    public class ScanInfo {
        public String name;
        String address;
        int rssi;
        public BluetoothDevice device;

        ScanInfo(String name, String address, int rssi, BluetoothDevice device) {
            this.name = name;
            this.address = address;
            this.rssi = rssi;
            this.device = device;
        }
    }

    // BLE Listener for caller. API
    public interface BleScannerListener {
        /**
         * Callback for device found notification
         * @param devInfo   : device listed. NONE if finished or timeout.
         */
        public void onBlePttFound(ScanInfo devInfo);
    }

    /**
     * Start scanning if bluetooth is on. Stop scanning on timeout.
     * @param context  : context
     * @param listener : ScanListener to find messages out
     */
    BleScanner(Context context, BleScannerListener listener) {
        mContext = context;
        mScanListener = listener;

        // 初始化蓝牙Adapter
        mBtAdapter = ((BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mBtScanner = mBtAdapter.getBluetoothLeScanner();
        // With the adapter off no scan starts, and scanTimeout gives the listener its final null
        // after 100 ms.
        isScanning = true;
        if (mBtAdapter.isEnabled()) {
            scanLeDevice(true);
        }
        else {
            Log.i(TAG, "mBtAdapter.isEnabled() is false");
            // Wait a moment
            mHandler.postDelayed(scanTimeout, 100);
        }
    }

    /**
     * Stops the scan and gives the listener its final null, but only while isScanning is still
     * true. A release() that already ran therefore suppresses a second null.
     */
    private Runnable scanTimeout = new Runnable() {
        @Override
        @SuppressLint("MissingPermission")
        public void run() {
            Log.i(TAG, "ble scanning timeout. isScanning:" + isScanning);
            mBtAdapter.stopLeScan(mLeScanCallback);
            if (isScanning) {
                isScanning = false;
                mScanListener.onBlePttFound(null);
            }
        }
    };

	/**
	 * Walks advertising data as length-prefixed fields (length byte, then type byte and data) and
	 * returns the first complete or shortened local name. For {5, 9, 'A','B','C','D'} the length 5
	 * fits the 5 bytes left and the type is 9, so decodeLocalName(data, 2, 4) gives "ABCD". A zero
	 * length, or one that runs past the array, ends the walk with null.
	 */
	private static String decodeDeviceName(byte[] data) {
        int fieldLength, fieldName;

        for (int index = 0; index < data.length; index += fieldLength) {
            fieldLength = data[index] & 0xff;
            if (fieldLength == 0 || fieldLength > data.length - index - 1) {
                break;
            }

            // Pre-increment moves index onto the type byte. The loop step then adds fieldLength,
            // which counts type and data, and lands on the next length byte.
            fieldName = data[++index];
            if ((fieldName == COMPLETE_LOCAL_NAME) || (fieldName == SHORTENED_LOCAL_NAME)) {
                return decodeLocalName(data, index + 1, fieldLength - 1);
            }
        }
        return null;
    }

    /**
     * An out-of-range start or length raises IndexOutOfBoundsException and becomes null, the same
     * as an encoding failure.
     */
    private static String decodeLocalName(byte[] data, int start, int length) {
        try {
            return new String(data, start, length, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            Log.e(TAG, "Unable to convert the complete local name to UTF-8", e);
            return null;
        } catch (final IndexOutOfBoundsException e) {
            Log.e(TAG, "Error when reading complete local name", e);
            return null;
        }
    }

    /**
     * Start to scan BLE devices
     * @param enable
     */
    @SuppressLint("MissingPermission")
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Clearing first lets a new scan report devices that an earlier scan already found.
            mScanDevices.clear();

            // Stops scanning after a pre-defined scan period
            mHandler.postDelayed(scanTimeout, SCAN_PERIOD_MILLIS);
            mBtAdapter.startLeScan(mLeScanCallback);

            // Filter and settings are built but not used for scanning.
            ScanFilter scanFilter = new ScanFilter.Builder().
                    setServiceUuid(new ParcelUuid(UUID.fromString(BtSmartUuid.PTT_SERVICE))).
                    setServiceUuid(new ParcelUuid(UUID.fromString(BtSmartUuid.PRYME_SERVICE))).build();
            List<ScanFilter> filters = Collections.singletonList(scanFilter);
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        } else {
            // Cancels the pending timeout before stopping the legacy scan.
            mHandler.removeCallbacks(scanTimeout);
            mBtAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Legacy LE scan callback. Names devices from their advertising data.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    // Work is moved onto mHandler, so mScanDevices is read and written on that
                    // handler's thread, the same thread that runs scanTimeout.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "blt appearance:" + BtSmartService.getAppearanceFromScanRecord(scanRecord));
                            String name = decodeDeviceName(scanRecord);
                            // 此函数不使用 serviceUuids 做过滤，所以此处要单独处理。
                            for (ScanInfo sc: mScanDevices) {
                                // A device already listed is skipped, so each address is reported
                                // once per scan. The name is decoded before this check even for
                                // repeats.
                                if (sc.address.contains(device.getAddress())) {
                                    return;
                                }
                            }
                            // UUIDs come from the raw record because the legacy callback applies
                            // no service filter.
                            List<UUID> ids = uuidsFromAdvert(scanRecord);

                            // Advertising the PTT or PRYME service only supplies a default name
                            // when the record has none. Devices with neither UUID are still
                            // listed, named "---" if nameless.
                            if (ids.contains(BtSmartUuid.getUuid(BtSmartUuid.PTT_SERVICE))) {
                                if (name == null) {
                                    Log.i(TAG, "ble device name is null.add TL-PTTB");
                                    name = "TL-PTTB";
                                }
                            }
                            else if (ids.contains(BtSmartUuid.getUuid(BtSmartUuid.PRYME_SERVICE))) {
                                if (name == null) {
                                    Log.i(TAG, "ble device name is null.add PTT-Z");
                                    name = "PTT-Z";
                                }
                            }

                            if (name == null) {
                                name = "---";
                            }

                            Log.i(TAG, "scan device, name:" + device.getName() + " address:" + device.getAddress());
                            ScanInfo si = new ScanInfo(name, device.getAddress(), rssi, device);
                            mScanDevices.add(si);
                            if (mScanListener != null) {
                                mScanListener.onBlePttFound(si);
                            }
                        }
                    });
                }
    };

    /**
     * Accepts devices whose name contains "PTT" or "Intercom" or starts with "BF-" or "UV-",
     * and that advertise one of the PTT service UUIDs.
     */
	private ScanCallback listener = new ScanCallback() {
        @Override
		public void onBatchScanResults(List<ScanResult> results) {
			super.onBatchScanResults(results);
		}

		@Override
		public void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);
		}

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			super.onScanResult(callbackType, result);
			// filtered by service id
            BluetoothDevice bluetoothDevice = result.getDevice();
            String name = bluetoothDevice.getName();
            if (name != null && (name.contains("PTT") || name.contains("Intercom") ||
                    name.startsWith("BF-") || name.startsWith("UV-"))) {
                ScanRecord record = result.getScanRecord();
                if (record != null) {
                    List<ParcelUuid> uuids = record.getServiceUuids();
                    if (uuids != null && (uuids.contains(new ParcelUuid(UUID.fromString(BtSmartUuid.PTT_SERVICE)))
                            || uuids.contains(new ParcelUuid(UUID.fromString(BtSmartUuid.PRYME_SERVICE))) )) {
                        for (ScanInfo sc: mScanDevices) {
                            if (sc.address.contains(bluetoothDevice.getAddress())) {
                                return;
                            }
                        }
                        Log.i(TAG, "scan device, name:" + bluetoothDevice.getName() + " address:" + bluetoothDevice.getAddress());
                        ScanInfo si = new ScanInfo(name, bluetoothDevice.getAddress(), result.getRssi(), bluetoothDevice);
                        mScanDevices.add(si);
                        if (mScanListener != null) {
                            mScanListener.onBlePttFound(si);
                        }
                    }
                }
            }
		}
	};

    /**
     * Collects service UUIDs from the 16-bit (types 0x02/0x03) and 128-bit (0x06/0x07) list fields
     * of advertising data and steps over all other fields. A length running past the array
     * discards everything found so far and returns an empty list.
     */
    private List<UUID> uuidsFromAdvert(byte[] advData) {
        final List<UUID> serviceList = new ArrayList<UUID>();

        int index = 0;

        while (index < advData.length - 1) {
            // After this read index points at the type byte, and length covers the type byte plus
            // the data.
            int length = advData[index++] & 0xff;
            if (length == 0) {
                break;
            }
            if (length > advData.length - index) {
                // Invalid advert data, clear the list so no uuids found.
                serviceList.clear();
                break;
            }
            int type = advData[index];
            if (type == 0x02 || type == 0x03) {
                // 16-bit Service Class UUIDs; i counts down, so index + length - i walks the list
                for(int i = length; i > 2; i -= 2) {
                    // For length 5 (type plus two UUIDs), i is 5 then 3, so at is index then index
                    // + 2. Each UUID is read from bytes at+1 and at+2, low byte first.
                    int at = index + length - i;
                    int uuid16 = (advData[at + 1] & 0xff) | ((advData[at + 2] & 0xff) << 8);
                    // Widens the 16-bit value into the Bluetooth base UUID, so 0x180F becomes
                    // 0000180f-0000-1000-8000-00805f9b34fb.
                    String sUuid = String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16);
                    UUID uuid = UUID.fromString(sUuid);

                    serviceList.add(uuid);
                }
            }
            else if (type == 0x06 || type == 0x07) {
                // 128-bit Service Class UUIDs, little-endian like the 16-bit ones
                for(int i = length; i > 16; i -= 16) {
                    // With length 17, at equals index and the 16 UUID bytes sit at at+1 to at+16.
                    // The lower eight bytes form the least significant half.
                    int at = index + length - i;
                    long firstPart = ((advData[at + 16] & 0xffL) << 56) | ((advData[at + 15] & 0xffL) << 48) |
                            ((advData[at + 14] & 0xffL) << 40) | ((advData[at + 13] & 0xffL) << 32) |
                            ((advData[at + 12] & 0xffL) << 24) | ((advData[at + 11] & 0xffL) << 16) |
                            ((advData[at + 10] & 0xffL) << 8) | (advData[at + 9] & 0xffL);
                    long secondPart = ((advData[at + 8] & 0xffL) << 56) | ((advData[at + 7] & 0xffL) << 48) |
                            ((advData[at + 6] & 0xffL) << 40) | ((advData[at + 5] & 0xffL) << 32) |
                            ((advData[at + 4] & 0xffL) << 24) | ((advData[at + 3] & 0xffL) << 16) |
                            ((advData[at + 2] & 0xffL) << 8) | (advData[at + 1] & 0xffL);
                    UUID uuid = new UUID(firstPart, secondPart);
                    serviceList.add(uuid);
                }
            }
            // Skips the type byte and data together, landing on the next field's length byte.
            index += length;
        }
        return serviceList;
    }

    /**
     * Get a BLE device by its address
     * @param addr     : device address, or null for the first device found
     * @return ScanInfo: null or device found.
     */
    ScanInfo getDeviceByAddress(String addr) {
        // A null address returns the first device listed, or null if none was found.
        if (addr == null) {
            if (!mScanDevices.isEmpty()) {
                return mScanDevices.get(0);
            }
        }
        else {
            for (ScanInfo sc: mScanDevices) {
                // Any other address must match a listed entry exactly.
                if (sc.address.equals(addr)) {
                    return sc;
                }
            }
        }
        return null;
    }

    /**
     * Return scanning status
     * @return true : is on scanning, else false
     */
    boolean isScanning() {
        return isScanning;
    }

    /**
     * Acts only on an active scan. It sends the final null, then clears every pending callback on
     * the shared handler, which includes the timeout, queued results and work from other
     * instances. It then stops the scan.
     */
    public void release() {
        if (isScanning) {
            mScanListener.onBlePttFound(null);
            mHandler.removeCallbacksAndMessages(null);
            scanLeDevice(false);
            isScanning = false;
        }
    }
}
