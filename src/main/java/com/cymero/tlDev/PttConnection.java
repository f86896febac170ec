/*
 * Base for PTT connections. It keeps the name, address, context, default Bluetooth adapter and one
 * OnPttDeviceListener. It passes PttDeviceIntf callbacks on to the listener with fixed ids: 10 for
 * battery, 301 and 302 for function keys, 303 for the serial number. Each call is skipped when the
 * listener is null. Subclasses supply the type, connect, close and the two async queries.
 */
package com.cymero.tlDev;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

public abstract class PttConnection implements PttDeviceIntf {
	public static final int OP_NOP = 0;
	public static final int MIC_ON = 2;
	@SuppressWarnings ("unused")
	public static final int MIC_ON_NM = 3;
	public static final int MIC_OFF = 4;
	public static final int UNMUTE_AMP = 5;
	public static final int MUTE_AMP = 6;
	public static final int POWER_OFF = 7;
	public static final int CHIP_RESET = 8;
	public static final int BEEP = 9;
	public static final int CARRY_ON = 0x0a;
	public static final int CARRY_OFF = 0x0b;
	public static final int RX_LED_ON = 0x0c;
	public static final int RX_LED_OFF = 0x0d;
	public static final int RESET_SCO = 0x0e;
	public static final int START_SCO = 0x0f;
	/** @noinspection unused*/
	public final static int BLT_LOW_BATTERY = 3650;
	public static final int PLAY_TONE = 0x40000000;

	interface BleType {
		int BLE_DALROVO = 1;
		int BLE_PRYME = 2;
	}

	interface MiscEvent {
		int FuncKey1 = 100;
		int FuncKey2 = 200;
		int VolumeKey = 250;
		int Charger = 300;
	}

	public String bltPttAddr;
	/**
	 * Static: each constructor overwrites it, so getName on any instance returns the name given to
	 * the most recently built connection.
	 */
	public static String bltName;
	public Context mContext = null;
	public BluetoothAdapter mBluetoothAdapter = null;

	private OnPttDeviceListener pttDeviceListener = null;

	public abstract boolean asyncGetBattery();

	public abstract boolean asyncGetModuleSN();

	public abstract void close();

	public PttConnection(Context c, OnPttDeviceListener l, String deviceName, String addr) {
		bltName = deviceName;
		bltPttAddr = addr;
		// getDefaultAdapter returns null on hardware without Bluetooth.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mContext = c;

		pttDeviceListener = l;
	}

	public String getName() {
		return bltName;
	}

	public boolean isDeviceConnected(String name) {
		return true;
	}

	public abstract void startConnectGatt(BluetoothDevice pttDevice);

	@Override
	public void onPttDeviceChange(int status, String deviceName) {
		if (pttDeviceListener != null) {
			pttDeviceListener.onDeviceState(status, deviceName);
		}
	}

	@Override
	public void onBatteryLevel(int batterylevel) {
		// Clamps the reading to the range 3700 to 4100, then computes level = (vbat - 3700 + 80) /
		// 100, truncated, giving 0 to 4. For example, 3950 gives 3.3, so 3. The lowest reading
		// that gives 1 is 3720, and 4100 or above gives 4. The raw reading is sent as the long and
		// the level as a string.
		int vbat = batterylevel <= 4100 ? batterylevel : 4100;

		int level = (int)(((vbat < 3700 ? 3700 : vbat) - 3700.00d + 80) / 100);
		if (pttDeviceListener != null) {
			pttDeviceListener.onMiscEvent(10, batterylevel, Integer.toString(level));
		}
	}

	@Override
	public void onMiscEvent(int id, int param) {
		// Only FuncKey1 and FuncKey2 are passed on; VolumeKey, Charger and any other id are
		// dropped.
		switch (id) {
		case MiscEvent.FuncKey1:
			if (pttDeviceListener != null) {
				pttDeviceListener.onMiscEvent(301, param, null);
			}
			break;
		case MiscEvent.FuncKey2:
			if (pttDeviceListener != null) {
				pttDeviceListener.onMiscEvent(302, param, null);
			}
			break;
		}
	}

	@Override
	public void onPttPressed(int status) {
		if (pttDeviceListener != null) {
			pttDeviceListener.onPttPressed(status);
		}
	}

	@Override
	public void onJhsSerialNumber(String sn, long ver) {
		if (pttDeviceListener != null) {
			pttDeviceListener.onMiscEvent(303, ver, sn);
		}
	}
}
