/*
 * Runs one Bluetooth LE scan of up to 15 seconds and collects nearby devices whose advertisement
 * lists either of two BtSmartUuid service UUIDs. The constructor starts the platform scan and arms
 * a timeout on a shared handler. Each scan result's raw advertising bytes go through
 * uuidsFromAdvert, and matching named devices are stored in mScanDevices and passed to the
 * listener. The listener receives null when the scan ends by timeout or cannot start at all, while
 * release stops the scan without any report. Callers look up stored devices afterwards by address.
 */
package com.cymero.tlDev;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.RequiresPermission;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleScanner {
    private static final String TAG = "ble.scanner";

    /**
     * Devices recorded during this scan, at most one per address; only named devices advertising a
     * matching service are added, and release empties it.
     */
    private final List<ScanInfo> mScanDevices;
    /**
     * Static, so every instance shares it; it runs the timeout and the deferred null report.
     */
    private static final Handler mHandler = new Handler();
    /**
     * Non-null exactly while a scan is running; the timeout and release both null it, so a scan is
     * stopped at most once.
     */
    private BluetoothLeScanner leScanner = null;

    private final BleScanListener mScanListener;

    private static final int mScanPeriodMillis = 15000;

    /**
     * Scanning starts as soon as the object is built; there is no separate start call. It runs
     * until the 15 s timeout or until release. With Bluetooth off there is no LE scanner, so
     * nothing starts, isScanning is false and the listener gets its null at once.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_SCAN)
    BleScanner(Context context, BleScanListener bleScanListener) {
        mScanDevices = new ArrayList<>();
        mScanListener = bleScanListener;

        mScanDevices.clear();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        leScanner = adapter.getBluetoothLeScanner();
        if (leScanner != null) {
            leScanner.startScan(myScanCallback);
            // The timeout is armed only when a scan actually started, which is why release removes
            // it only in that branch.
            mHandler.postDelayed(scanTimeout, mScanPeriodMillis);
        } else {
            // Posted rather than called directly, so the listener is not invoked inside the
            // constructor before the caller has stored the new scanner; a caller that clears its
            // reference on null would otherwise have that undone by its own assignment.
            mHandler.post(() -> mScanListener.onBlePttFound(null));
        }
    }

    private final Runnable scanTimeout = new Runnable() {
        @Override
        @RequiresPermission(Manifest.permission.BLUETOOTH_SCAN)
        public void run() {
            Log.i(TAG, "ble scanning timeout. isScanning: " + (leScanner != null));

            // The null check keeps a timeout that still fires after the scanner was cleared from
            // reporting or stopping a second time.
            if (leScanner != null) {
                mScanListener.onBlePttFound(null);
                leScanner.stopScan(myScanCallback);
                leScanner = null;
            }
        }
    };

    private final MyLeScanCallback myScanCallback = new MyLeScanCallback();

    private class MyLeScanCallback extends ScanCallback {
        @Override
        @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            BluetoothDevice device = result.getDevice();

            boolean recorded = false;
            // Devices already recorded are skipped, so each address is reported once per scan; the
            // match uses contains on the stored address.
            for (ScanInfo info : mScanDevices) {
                if (info.address.contains(device.getAddress())) {
                    recorded = true;
                    break;
                }
            }

            ScanRecord scanRecord = result.getScanRecord();

            // Results without a scan record are ignored.
            if (! recorded && scanRecord != null) {
                List<UUID> uuidList = uuidsFromAdvert(scanRecord.getBytes());

                // Only devices advertising PTT_SERVICE or PRYME_SERVICE pass, and the first match
                // decides the log line; any other device returns here without being recorded.
                if ( uuidList.contains(BtSmartUuid.getUuid(BtSmartUuid.PTT_SERVICE))) {
                    Log.i(TAG, "ble device uuid is TL-PTTB");
                } else if ( uuidList.contains(BtSmartUuid.getUuid(BtSmartUuid.PRYME_SERVICE))) {
                    Log.i(TAG, "ble device uuid is PTT-Z, rssi = " + result.getRssi());
                } else {
                    Log.i(TAG, "unknown ble device: " + device.getName() + ", rssi = " + result.getRssi());
                    return;
                }

                ScanInfo scanInfo = new ScanInfo(device.getName(), device.getAddress(), result.getRssi(), device);
                // Unnamed devices are not recorded, so a later advert that brings the name is
                // recorded and reported then; the listener is told only about named ones.
                if (device.getName() != null)
                    mScanDevices.add(scanInfo);
                if (device.getName() != null && mScanListener != null) {
                    mScanListener.onBlePttFound(scanInfo);
                }
            }
        }
    }

    /**
     * Parses the advertising payload as a run of structures, each a length byte, a type byte and
     * length-1 data bytes, and gathers the 16-bit and 128-bit UUIDs from the list types. For
     * example, bytes 03 03 0D 18 give length 3, type 0x03 and one UUID read little-endian as
     * 0x180d.
     */
    private List<UUID> uuidsFromAdvert(byte[] data) {
        List<UUID> uuids = new ArrayList<>();

        int index = 0;
        // Stops one byte short of the end because a structure needs at least a length and a type
        // byte.
        while (index < data.length - 1) {
            int length = data[index++] & 0xFF; // Length includes the type byte but not the length byte.

            // A zero length ends the advertising data.
            if (length == 0)
                break;

            // Since length counts from the type byte, it must fit within data.length - index; a
            // truncated structure discards the UUIDs already found and returns an empty list.
            if (length > data.length - index) {
                uuids.clear();
                break;
            }

            byte type = data[index];
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // offset walks the data bytes after the type byte: with length 5, remaining
                    // goes 5 then 3, giving offsets index+1 and index+3, and the loop stops at 1.
                    for (int remaining = length; remaining > 1; remaining -= 2) {
                        int offset = index + 1 + length - remaining;
                        int uuid16 = ((data[offset + 1] & 0xFF) << 8) | (data[offset] & 0xFF);
                        // The 16-bit value is placed into the Bluetooth base UUID, so 0x180d
                        // becomes 0000180d-0000-1000-8000-00805f9b34fb.
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;

                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    // Each 16-byte entry is little-endian: bytes 15-8 form the high half, bytes 7-0
                    // the low half.
                    for (int remaining = length; remaining > 15; remaining -= 16) {
                        // A structure of length 17 holds one UUID starting at index+1; length 33
                        // holds two, at index+1 and index+17.
                        int offset = index + 1 + length - remaining;
                        long msb = (((long) data[offset + 15] & 0xFF) << 56) |
                                (((long) data[offset + 14] & 0xFF) << 48) |
                                (((long) data[offset + 13] & 0xFF) << 40) |
                                (((long) data[offset + 12] & 0xFF) << 32) |
                                (((long) data[offset + 11] & 0xFF) << 24) |
                                (((long) data[offset + 10] & 0xFF) << 16) |
                                (((long) data[offset + 9] & 0xFF) << 8) |
                                (((long) data[offset + 8] & 0xFF));

                        long lsb = (((long) data[offset + 7] & 0xFF) << 56) |
                                (((long) data[offset + 6] & 0xFF) << 48) |
                                (((long) data[offset + 5] & 0xFF) << 40) |
                                (((long) data[offset + 4] & 0xFF) << 32) |
                                (((long) data[offset + 3] & 0xFF) << 24) |
                                (((long) data[offset + 2] & 0xFF) << 16) |
                                (((long) data[offset + 1] & 0xFF) << 8) |
                                (((long) data[offset] & 0xFF));

                        uuids.add(new UUID(msb, lsb));
                    }
                    break;

                // Other structure types, such as names or manufacturer data, are passed over.
                default:
                    break;
            }

            // skip to the next length byte
            index += length;
        }
        return uuids;
    }

    /**
     * Finds a recorded device by exact address; a null address returns the first device recorded
     * in this scan, or null when none was.
     */
    public ScanInfo getDeviceByAddress(String address) {
        if (address == null) {
            return ! mScanDevices.isEmpty() ? mScanDevices.get(0) : null;
        }

        for (ScanInfo info : mScanDevices) {
            if (info.address.equals(address))
                return info;
        }
        return null;
    }

    /**
     * True from a successful start until the timeout or release; false from the start when no LE
     * scanner was available.
     */
    public boolean isScanning() {
        return leScanner != null;
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_SCAN)
    public void release() {
        // After this, lookups by address find nothing.
        mScanDevices.clear();
        if (leScanner != null) {
            // Removing the pending timeout means release never produces the null report.
            mHandler.removeCallbacks(scanTimeout);
            leScanner.stopScan(myScanCallback);
            leScanner = null;
        }
    }

    public interface BleScanListener {

        /**
         *
         * @param info - null: no ble PTT device found.
         */
        void onBlePttFound(ScanInfo info);
    }

    /**
     * One matching, named device as seen during the scan.
     */
    public static class ScanInfo {
        public String name;
        public String address;
        public int rssi;
        public BluetoothDevice device;

        ScanInfo(String name, String mac, int rssi, BluetoothDevice device) {
            this.name = name;
            this.address = mac;
            this.rssi    = rssi;
            this.device = device;
        }
    }
}
