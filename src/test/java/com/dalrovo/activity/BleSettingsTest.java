/*
 * Runs the BLE settings screen against a PttButton the tests can advertise, connect and press. The
 * switch asks for permission, then scans; a tapped row connects through GATT, and the button's
 * keys request and release the floor over the backend. Later tests cut the link and let the main
 * looper run past timeouts to watch the Controller status. Each test gets a fresh screen, while
 * close() turns the switch off again.
 */
package com.dalrovo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bluetooth.sdk.Controller;
import com.bluetooth.sdk.entity.Constant;
import com.dalrovo.tourling_for_work.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.core.BleManager;
import app.core.TalkManager;
import testing.Backend;
import testing.PttButton;
import testing.Screens;

/** The BLE settings screen with a PTT button in reach: scan, connect, talk with its key, switch off. */
@RunWith(RobolectricTestRunner.class)
public class BleSettingsTest {
    /**
     * Fresh for each test; gatt() returns the connection the app opened to it.
     */
    private PttButton button;
    private ActivityController<TL_SettingsBLEActivity> screen;

    @Before
    public void open() {
        button = new PttButton();
        screen = Robolectric.buildActivity(TL_SettingsBLEActivity.class).setup();
    }

    /** Switched off again: BleManager and the switch's stored state are shared by the tests. */
    @After
    public void close() {
        // Clicked rather than set, so the screen's own switch-off path runs and disconnects.
        if (((Switch) view(R.id.checkbox_btn)).isChecked()) view(R.id.checkbox_btn).performClick();
        ShadowLooper.idleMainLooper();
        screen.pause().stop().destroy();
    }

    private <T extends View> T view(int id) {
        return screen.get().findViewById(id);
    }

    private View row() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // a frame: the list is laid out
        // The first row of the device list, or null if the list has no rows.
        return ((RecyclerView) view(R.id.ble_list)).getChildAt(0);
    }

    private void scan() {
        // Permissions are granted before switching on; without them the switch only asks, as the
        // first test shows.
        PttButton.grantPermissions();
        view(R.id.checkbox_btn).performClick();
        // Called here only to run the looper, so the scan is running before the button advertises.
        row();
        button.advertise();
    }

    private void connect() {
        scan();
        // A tap on the found row starts the connection; idling the looper lets it finish.
        row().performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void switchOnAsksPermissionThenScanShowsButton() {
        Switch on = view(R.id.checkbox_btn);
        on.performClick();
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT,
                shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(on.isChecked());

        scan();
        assertTrue(on.isChecked());
        assertEquals(View.VISIBLE, view(R.id.ble_state_layout).getVisibility());
        assertEquals("TL-PTT1", ((TextView) row().findViewById(R.id.ble_name)).getText().toString());
    }

    @Test
    public void tapConnectsButton() {
        connect();
        assertTrue(shadowOf(button.gatt()).isConnected());
        assertEquals("已连接", ((TextView) row().findViewById(R.id.ble_state)).getText().toString());
    }

    @Test
    public void buttonKeyRequestsAndReleasesTalk() throws Exception {
        Backend.startApp();
        // A signed-in user inside a channel is needed for a talk request to reach the server.
        Backend.signIn("13900000601", "Ann");
        Backend.enterNewChannel("Team");
        connect();
        Backend.events.clear();
        // The button sends key 29 to request the floor and key 45 to release it.
        button.key(29);
        Backend.awaitEvent(10); // the server gave the app the floor
        assertEquals("本机正在讲话", TalkManager.getInstance().getTalkerName());
        button.key(45);
        Backend.awaitEvent(35); // and took it back
    }

    @Test
    public void switchOffDisconnects() {
        connect();
        Screens.click(screen.get(), R.id.checkbox_btn);
        assertTrue(shadowOf(button.gatt()).isClosed());
        // Switching off also empties the device list.
        assertNull(row());
    }

    @Test
    public void switchOffBeforeServiceIsBoundConnectsNothing() {
        scan();
        BluetoothDevice found = BleManager.getInstance().getDevice(0).device;
        row().performClick(); // the tap binds BtSmartService; the switch goes off before it is bound
        view(R.id.checkbox_btn).performClick();
        ShadowLooper.idleMainLooper();
        // Neither a bound service nor any GATT connection to the found device is left.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertTrue(shadowOf(found).getBluetoothGatts().isEmpty());
    }

    @Test
    public void reconnectScanThatFindsNothingStopsScanning() {
        connect();
        BluetoothGatt gatt = button.gatt();
        // Connection attempts now do nothing, so the reconnect never succeeds.
        shadowOf(gatt.getDevice()).setGattConnectionInterceptor(g -> { }); // out of reach from now on
        // The disconnect is sent straight to the app's GATT callback, as the stack would report a
        // lost link.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
        ShadowLooper.idleMainLooper(36, TimeUnit.SECONDS); // the reconnect times out: a scan for it runs
        assertEquals(Constant.BLE_SCANNING, Controller.getInstance().getBleStatus());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS); // and times out too
        assertEquals(Constant.BLE_SCAN_STOPPED, Controller.getInstance().getBleStatus());
    }

    @Test
    public void reconnectWithBluetoothOffStopsScanning() {
        connect();
        BluetoothGatt gatt = button.gatt();
        shadowOf(gatt.getDevice()).setGattConnectionInterceptor(g -> { });
        // Bluetooth is off before the link drops, so no scan can start after the reconnect times
        // out.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false); // the user turns Bluetooth off
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
        ShadowLooper.idleMainLooper(37, TimeUnit.SECONDS); // the reconnect times out, no scan can start
        assertEquals(Constant.BLE_SCAN_STOPPED, Controller.getInstance().getBleStatus());
    }
}
