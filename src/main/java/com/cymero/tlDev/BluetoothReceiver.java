/*
 * Listens for system Bluetooth broadcasts and turns them into listener calls. ACL connects and
 * disconnects become onAclStateChanged with the device address and a SubEvent code. Adapter state
 * changes become onBltTurnedOn. Registration happens inside the constructor, so the receiver is
 * live once it is built, and close() is the one place that undoes it.
 */
package com.cymero.tlDev;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports ACL connects (1072) and disconnects (1074) of Bluetooth devices and the adapter
 * turning on or off. Registered at construction, unregistered by close().
 */
public class BluetoothReceiver extends BroadcastReceiver {

    public interface BltAclStateListener {
        void onAclStateChanged(String device, int status);

        void onBltTurnedOn(boolean on);
    }

    private Context mContext;
    private final BltAclStateListener listener;

    public BluetoothReceiver(Context context, BltAclStateListener listener) {
        mContext = context;
        this.listener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Adapter state broadcasts carry no device extra, so device and address stay null there;
        // ACL events pass on whatever address the extra holds.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String address = device != null ? device.getAddress() : null;
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            listener.onAclStateChanged(address, SubEvent.EvAclConnected);
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            listener.onAclStateChanged(address, SubEvent.EvAclDisconnected);
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing extra defaults to ERROR. That value and the intermediate states (turning
            // on, turning off) report nothing: only the settled ON and OFF states reach the
            // listener.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                listener.onBltTurnedOn(true);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                listener.onBltTurnedOn(false);
            }
        }
    }

    public void close() {
        // mContext doubles as the registered flag. Nulling it makes a second close() do nothing,
        // since Context.unregisterReceiver throws for a receiver that is not registered.
        if (mContext != null) {
            mContext.unregisterReceiver(this);
            mContext = null;
        }
    }
}
