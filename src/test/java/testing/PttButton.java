/*
 * Fakes a BLE push-to-talk button under Robolectric's Bluetooth shadows, and binds a
 * BtSmartService built here so that the app's bindService reaches it. The constructor registers
 * the remote device and installs a connection interceptor: when the app calls connectGatt, the
 * interceptor makes the three GATT services discoverable, allows notifications on battery level
 * and key, and reports the link as connected. Tests then call advertise() while the app scans, and
 * key() only after the app has connected, because gatt() reads the device's first opened
 * connection.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import com.csr.btsmart.BtSmartService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;

/**
 * A BLE PTT button under Robolectric's Bluetooth shadows: it advertises as "TL-PTT1" with service
 * a2a0, connects, serves the characteristics BtSmartConnection configures (manufacturer name
 * 180A/2A29, battery 180F/2A19, key a2a0/a2a4, command a2a3) and notifies key bytes on a2a4. Also
 * does the host part: bindService of BtSmartService gets the service's binder.
 */
public final class PttButton {
    private final BluetoothDevice device;
    private final BluetoothGattCharacteristic key;

    /**
     * Puts a 16-bit id onto the Bluetooth base UUID; for example, uuid("2902") gives
     * 00002902-0000-1000-8000-00805f9b34fb, the client characteristic configuration descriptor.
     */
    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    private static BluetoothGattCharacteristic add(BluetoothGattService s, String id, int props) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), props, 0);
        // Every characteristic gets a 2902 descriptor, because enabling a notification means
        // writing that descriptor; the BtSmartService stub fails a notification request when it
        // finds none.
        c.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(c);
        return c;
    }

    public PttButton() {
        Application app = RuntimeEnvironment.getApplication();
        BtSmartService service = Robolectric.buildService(BtSmartService.class).create().get();
        Intent bind = new Intent(app, BtSmartService.class);
        // The binding is keyed by this intent, so the app's bindService for BtSmartService gets
        // this instance's binder; Robolectric's bindService does not create the service itself.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("TL-PTT1");

        BluetoothGattService info = new BluetoothGattService(uuid("180a"), 0);
        BluetoothGattService battery = new BluetoothGattService(uuid("180f"), 0);
        BluetoothGattService ptt = new BluetoothGattService(uuid("a2a0"), 0);
        add(info, "2a29", BluetoothGattCharacteristic.PROPERTY_READ).setValue("TL");
        BluetoothGattCharacteristic level = add(battery, "2a19", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        key = add(ptt, "a2a4", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        add(ptt, "a2a3", BluetoothGattCharacteristic.PROPERTY_WRITE);
        // Runs when the app calls connectGatt; the services are added before notifyConnection, so
        // that discovery after the connect finds them.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt g = shadowOf(gatt);
            g.addDiscoverableService(info);
            g.addDiscoverableService(battery);
            g.addDiscoverableService(ptt);
            g.allowCharacteristicNotification(level);
            g.allowCharacteristicNotification(key);
            g.notifyConnection(device.getAddress());
        });
    }

    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /** One advert (flags, name, 16-bit service a2a0) to the running legacy LE scan. */
    public void advertise() {
        // Length-prefixed AD structures: 2,1,6 are the flags; 8,9 is the complete local name (one
        // type byte plus the 7 bytes of TL-PTT1); 3,3 lists the 16-bit service a2a0, written low
        // byte first.
        byte[] adv = {2, 1, 6, 8, 9, 'T', 'L', '-', 'P', 'T', 'T', '1', 3, 3, (byte) 0xa0, (byte) 0xa2};
        // Goes to the one legacy LE scan callback the app registered, so the app must already be
        // scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, -50, adv);
        ShadowLooper.idleMainLooper();
    }

    public BluetoothGatt gatt() {
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    /** The key byte notified on a2a4: 29 pressed (held), 45 released. */
    public void key(int value) {
        BluetoothGatt gatt = gatt();
        // Calls the app's GATT callback directly, as a notification on a2a4 would; idling the main
        // looper then runs the work that the service posts there.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, key, new byte[]{(byte) value});
        ShadowLooper.idleMainLooper();
    }
}
