/*
 * Every GATT callback is reposted to the main looper and ignored once disconnect or a later
 * connectAsClient has replaced the BluetoothGatt it came from, so stale events from a closed link
 * cannot touch the queue. After a notification request's descriptor write starts, the request
 * stays in a map keyed by characteristic UUID, so each later change of that characteristic goes to
 * the request's handler until disconnect clears the map or the request fails.
 */
package com.csr.btsmart;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * Stand-in for the vendor (CSR) BtSmartService GATT library, which is not available. A bound
 * service that runs one GATT client over android.bluetooth. Requests run one at a time in the order
 * given, and the client's Handler gets: 2 connected (services discovered), 3 a value read or
 * notified (SERVUUID, CHARUUID, CVALUE), 4 disconnected, 5 a request failed (CLIENTREQUESTID).
 */
@SuppressLint("MissingPermission")
public class BtSmartService extends Service {
    public static final int MESSAGE_CONNECTED = 2;
    public static final int MESSAGE_CHARACTERISTIC_VALUE = 3;
    public static final int MESSAGE_DISCONNECTED = 4;
    public static final int MESSAGE_REQUEST_FAILED = 5;

    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int READ = 0, NOTIFY = 1, WRITE = 2, DIRECT_WRITE = 3;

    private static class Request {
        int type, id;
        UUID service, characteristic;
        byte[] value;
        Handler handler;
    }

    public class LocalBinder extends Binder {
        public BtSmartService getService() {
            return BtSmartService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    // GATT callbacks come on a binder thread; all state is kept on the main thread.
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Queue<Request> queue = new ArrayDeque<>();
    private final Map<UUID, Request> notifications = new HashMap<>();
    private Request current;
    private BluetoothGatt gatt;
    private Handler clientHandler;
    private boolean connected;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    public void connectAsClient(BluetoothDevice device, Handler handler) {
        disconnect();
        clientHandler = handler;
        gatt = device.connectGatt(this, false, callback);
    }

    /** Closes the link at once; the client is not told (it is the one asking). */
    public void disconnect() {
        BluetoothGatt g = gatt;
        gatt = null;
        connected = false;
        current = null;
        queue.clear();
        notifications.clear();
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    public boolean isDeviceConnected(String address) {
        return connected && gatt.getDevice().getAddress().equals(address);
    }

    public void requestCharacteristicNotification(int reqId, UUID service, UUID characteristic, Handler handler) {
        enqueue(NOTIFY, reqId, service, characteristic, null, handler);
    }

    public void requestCharacteristicValue(int reqId, UUID service, UUID characteristic, Handler handler) {
        enqueue(READ, reqId, service, characteristic, null, handler);
    }

    public void writeCharacteristicValue(int reqId, UUID service, UUID characteristic, byte[] value, Handler handler) {
        enqueue(WRITE, reqId, service, characteristic, value, handler);
    }

    public void performDirectWrite(int reqId, UUID service, UUID characteristic, Handler handler, byte[] value) {
        enqueue(DIRECT_WRITE, reqId, service, characteristic, value, handler);
    }

    /** The 16-bit GAP appearance (AD type 0x19) of an advert, 0 (unknown) when it has none. */
    public static int getAppearanceFromScanRecord(byte[] scanRecord) {
        for (int i = 0; scanRecord != null && i + 1 < scanRecord.length; ) {
            int len = scanRecord[i] & 0xff;
            if (len == 0 || i + len >= scanRecord.length) break;
            if (scanRecord[i + 1] == 0x19 && len >= 3) {
                return (scanRecord[i + 2] & 0xff) | ((scanRecord[i + 3] & 0xff) << 8);
            }
            i += len + 1;
        }
        return 0;
    }

    private void enqueue(int type, int reqId, UUID service, UUID characteristic, byte[] value, Handler handler) {
        Request r = new Request();
        r.type = type;
        r.id = reqId;
        r.service = service;
        r.characteristic = characteristic;
        r.value = value;
        r.handler = handler;
        queue.add(r);
        if (current == null) next();
    }

    private void next() {
        while ((current = queue.poll()) != null) {
            if (start(current)) return;
            fail(current);
        }
    }

    private boolean start(Request r) {
        BluetoothGattService s = connected ? gatt.getService(r.service) : null;
        BluetoothGattCharacteristic c = s != null ? s.getCharacteristic(r.characteristic) : null;
        if (c == null) return false;
        switch (r.type) {
            case READ:
                return gatt.readCharacteristic(c);
            case NOTIFY:
                BluetoothGattDescriptor d = c.getDescriptor(CCC);
                if (!gatt.setCharacteristicNotification(c, true) || d == null) return false;
                notifications.put(r.characteristic, r);
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(d);
            default:
                c.setWriteType(r.type == WRITE ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                c.setValue(r.value);
                return gatt.writeCharacteristic(c);
        }
    }

    private void fail(Request r) {
        if (r.type == NOTIFY) notifications.remove(r.characteristic);
        Message m = r.handler.obtainMessage(MESSAGE_REQUEST_FAILED);
        m.getData().putInt("CLIENTREQUESTID", r.id);
        m.sendToTarget();
    }

    private void sendValue(Handler h, BluetoothGattCharacteristic c, byte[] value) {
        Message m = h.obtainMessage(MESSAGE_CHARACTERISTIC_VALUE);
        Bundle b = m.getData();
        b.putParcelable("SERVUUID", new ParcelUuid(c.getService().getUuid()));
        b.putParcelable("CHARUUID", new ParcelUuid(c.getUuid()));
        b.putByteArray("CVALUE", value);
        m.sendToTarget();
    }

    // Ends the running request: a failure goes to its handler as 5, a read value as 3.
    private void done(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
        main.post(() -> {
            if (g != gatt || current == null) return;
            if (status != BluetoothGatt.GATT_SUCCESS) fail(current);
            else if (current.type == READ) sendValue(current.handler, c, value);
            next();
        });
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> {
                if (g != gatt) return;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Handler h = clientHandler;
                    disconnect();
                    h.sendEmptyMessage(MESSAGE_DISCONNECTED);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> {
                if (g != gatt) return;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    connected = true;
                    clientHandler.sendEmptyMessage(MESSAGE_CONNECTED);
                } else {
                    g.disconnect();
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            done(g, c, value, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            done(g, c, c.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            done(g, c, null, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            done(g, d.getCharacteristic(), null, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            main.post(() -> {
                Request r = notifications.get(c.getUuid());
                if (g == gatt && r != null) sendValue(r.handler, c, value);
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            onCharacteristicChanged(g, c, c.getValue());
        }
    };
}
