/*
 * Turns BLE notifications from a PTT button into press and release calls on PttConnection. The
 * connect callback starts service discovery. Discovery turns on notifications for the PRYME
 * characteristic, and the first byte of each notification picks press or release. A press arms a
 * 45-second guard on pttHandler that forces a release if no newer press arrives. Release,
 * disconnect and close cancel the guard, and isPttPressed keeps the press and release calls
 * alternating.
 */
package com.cymero.tlDev;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.RequiresPermission;

import java.lang.ref.WeakReference;
import java.util.UUID;

/** @noinspection deprecation*/
public class JBleConnection extends PttConnection {
	private static final String TAG = "ble.ptt";
	/**
	 * This is a no-argument Handler, so guard messages run on the Looper of the thread that
	 * constructs this connection.
	 */
	private final Handler pttHandler = new PttHandler(this);

	private BluetoothGatt bltGatt = null;
	private boolean gattConnected = false;
	@SuppressLint ("StaticFieldLeak")
	private static BluetoothDevice bleDevice;

	public JBleConnection (String bltPttAddr, Context context, Handler handler, OnPttDeviceListener l, String bltName, BluetoothDevice dev) {
		super(context, l, bltName, bltPttAddr);
		bleDevice = dev;
	}

	@Override
	public int getPttType() {
		return PTT_TYPE_BLE;
	}

	@Override
	public void onBatteryLevel(int batterylevel) {
		Log.i(TAG, "ble battery get " + batterylevel);
	}

	@Override
	public boolean asyncGetBattery() {
		return false;
	}

	@Override
	public boolean asyncGetModuleSN() {
		return false;
	}

	@RequiresPermission (Manifest.permission.BLUETOOTH_CONNECT)
	@Override
	public void close() {
		Log.i(TAG, "release j-ble connection.");
		onPttReleasedInner();
		if (bltGatt != null) {
			bltGatt.disconnect();
			bltGatt.close();
			bltGatt = null;
		}
	}

	/**
	 * True from a press until the next release, guard timeout, disconnect or close, so the
	 * listener never sees two presses or two releases in a row.
	 */
	private boolean isPttPressed = false;
	private static final int PTT_GUARD_LONG = 45_000; // in ms
	private static final int PTT_GUARD_INTERVAL = 1000; // in ms

	interface BEvent {
		int EvPTTGUARDTIMEOUT = 119;
	}

	@Override
	public boolean isDeviceConnected(String bltAddr) {
		// Needs a live handle and an earlier connect callback; disconnect and close clear the
		// handle, which alone makes this false.
		return (bltGatt != null && gattConnected);
	}

	@RequiresPermission (Manifest.permission.BLUETOOTH_CONNECT)
	@Override
	public void startConnectGatt(BluetoothDevice device) {
		bltPttAddr = device.getAddress();

		// connect ptt; the handle is kept from the start, so close also cancels a pending connect.
		bltGatt = device.connectGatt(mContext, false, new BluetoothGattCallback() {
			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				final byte[] noti = characteristic.getValue();
				Log.i(TAG, "onCharacteristicChanged " + noti.length + ", val = " + Integer.toString(noti[0]));
				prymeNotificationHandler(noti);
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					Log.i(TAG, "onCharacteristicRead OK.");
				}
			}

			@RequiresPermission (Manifest.permission.BLUETOOTH_CONNECT)
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				super.onConnectionStateChange(gatt, status, newState);

				Log.i(TAG, "onConnectionStateChange " + newState);
				if (newState == BluetoothGatt.STATE_CONNECTED) {
					// Set before discovery so isDeviceConnected sees the live handle.
					bltGatt = gatt;
					gattConnected = true;
					// Discovery finishes asynchronously in onServicesDiscovered, and no press can
					// arrive until notifications are turned on there.
					gatt.discoverServices();
					onPttDeviceChange(1, bltName);
				} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
					// The handle is cleared first so isDeviceConnected turns false. A press held
					// at disconnect still ends with status 0, and then the listener gets -1. Other
					// states are only logged.
					bltGatt = null;
					gatt.close();
					onPttReleasedInner();
					onPttDeviceChange(-1, bltName);
				}
			}

			@RequiresPermission (Manifest.permission.BLUETOOTH_CONNECT)
			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				super.onServicesDiscovered(gatt, status);
				Log.i(TAG, "onServicesDiscovered " + status);
				BluetoothGattService service = gatt.getService(UUID.fromString(BtSmartUuid.PRYME_SERVICE));
				BluetoothGattCharacteristic chara = service == null ? null : service.getCharacteristic(UUID.fromString(BtSmartUuid.PRYME_PTT_CHAR));
				// A failed discovery or a device without the ffe0/ffe1 key gets no notifications.
				if (chara == null)
					return;
				// This only turns on local delivery, and the descriptor write below asks the
				// device to send. Without that descriptor, only the local flag is set.
				boolean b = gatt.setCharacteristicNotification(chara, true);
				Log.i(TAG, "set notify on ret: " + b);
				BluetoothGattDescriptor desc = chara.getDescriptor(UUID.fromString(BtSmartUuid.PRYME_PTT_DESC));
				if (desc != null) {
					desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					b = gatt.writeDescriptor(desc);
					Log.i(TAG, "write desc ret: " + b);
				}
			}
		});
	}

	public void bleSendCommand(byte[] cmd) {
		// no support to send command
	}

	public void bleDirectWrite(byte[] data) {
		// no support to send any data
	}

	/**
	 * The first press sets the flag, reports 1 and arms the guard. Later presses only restart the
	 * countdown: presses at 0 s and 30 s with no release time out at 75 s.
	 */
	private void onPttPressedInner() {
		if (!isPttPressed) {
			isPttPressed = true;
			onPttPressed(1);
			pttHandler.sendEmptyMessageDelayed(BEvent.EvPTTGUARDTIMEOUT, PTT_GUARD_LONG);
		} else {
			pttHandler.removeMessages(BEvent.EvPTTGUARDTIMEOUT);
			pttHandler.sendEmptyMessageDelayed(BEvent.EvPTTGUARDTIMEOUT, PTT_GUARD_LONG);
		}
	}

	/**
	 * Acts only while pressed, so repeated releases give one status 0 and one guard cancel.
	 */
	private void onPttReleasedInner() {
		if (isPttPressed) {
			isPttPressed = false;
			onPttPressed(0);
			pttHandler.removeMessages(BEvent.EvPTTGUARDTIMEOUT);
		}
	}

	private void prymeNotificationHandler(byte[] data) {
		// A first byte equal to 1 means press; a null array or any other first byte means release.
		if (data != null && data[0] == 1) {
			onPttPressedInner();
		} else {
			onPttReleasedInner();
		}
	}

	/** @noinspection deprecation*/
	@SuppressLint ("HandlerLeak")
	private static class PttHandler extends Handler {
		// Weak, so a pending 45-second message does not keep the connection object alive.
		private final WeakReference<JBleConnection> mConnection;

		PttHandler(JBleConnection connection) {
			this.mConnection = new WeakReference<>(connection);
		}

		@Override
		public void handleMessage(Message message) {
			JBleConnection connection = mConnection.get();
			if (connection == null) {
				return;
			}
			Log.i(TAG, "bleHandler get " + message.what);
			if (message.what == BEvent.EvPTTGUARDTIMEOUT) {
				// Works the same as a release, but the timeout message is already used up, so
				// nothing is removed.
				if (connection.isPttPressed) {
					connection.isPttPressed = false;
					connection.onPttPressed(0);
				}
			}
		}
	}
}
