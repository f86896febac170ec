/*
 * Holds the address, context, handler and state listener shared by handset connections, and turns
 * PttDeviceListener callbacks into messages for the handler given at construction. Subclasses
 * supply the async device operations and call these callbacks as their link reports data, while
 * device-state changes go to the OnDeviceChangedListener instead of the handler.
 */
package com.bluetooth.sdk.dev;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.bluetooth.sdk.entity.Event;
import com.bluetooth.sdk.entity.SubEvent;

public abstract class PttConnection implements PttDeviceListener{

	interface BleType {
		int BLE_DALROVO = 1;
		int BLE_PRYME = 2;
	}
	
	/**
	 * Interface to be notified on device state change.
	 */
	interface OnDeviceChangedListener {
		void onDeviceState(int state, String name);
	}
	
	interface MiscEvent {
		int FuncKey1 = 100;
		int FuncKey2 = 200;

		int VolumeKey = 250;
		int Charger = 300;
	}
	
	public static final int OP_NOP = 0;
	public static final int MIC_ON = 2;
	public static final int MIC_ON_NM = 3;
	public static final int MIC_OFF = 4;
	public static final int UNMUTE_AMP = 5;
	public static final int MUTE_AMP = 6;
	public static final int POWER_OFF = 7;
	/**
	 * A flag bit, apart from the small op codes, so it can be ORed with a tone id in the low 8
	 * bits.
	 */
	public static final int PLAY_TONE = 0x40000000;
	public static final int CHIP_RESET = 8;
	public static final int BEEP = 9;
	public static final int CARRY_ON = 10;
	public static final int CARRY_OFF = 11;
	public static final int RX_LED_ON = 12;
	public static final int RX_LED_OFF =13;
	public static final int RESET_SCO = 14;
	public static final int START_SCO = 15;

	public BluetoothAdapter mBluetoothAdapter = null;
	public Context mContext = null;
	public Handler mHandler = null;
	public String bltPttAddr;
	private OnDeviceChangedListener deviceStateListener = null;
	/**
	 * Static, so all instances share it and getName returns the name passed to the most recently
	 * constructed connection.
	 */
	public static String bltName;
	public final static int BLT_LOW_BATTERY = 3650;
	
	public PttConnection(String bluetoothPttAddr,
			 Context context, Handler handler, OnDeviceChangedListener listener, String name) {
		bltName = name;
		bltPttAddr = bluetoothPttAddr;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mContext = context;
		mHandler = handler;
		deviceStateListener = listener;
	}
	
	public String getName() { return bltName; }
	
	/**
	 * Returns true for any address, including null.
	 */
	public boolean isDeviceConnected(String address){
		return true;
	}
	
	public abstract boolean asyncGetBattery() ;
	
	public abstract boolean asyncGetModuleSN() ;
	
	public abstract boolean asyncResetDevice(int op) ;
	
	public abstract void close() ;
	
	public abstract boolean waitConnection(BluetoothDevice device);

	@Override
	public void onBatteryLevel(int bat) {
		// Clamps to 3700..4100 and maps to a 0..4 level with +80 rounding: 3950 gives (250 + 80) /
		// 100 = 3, 4100 gives 4, and anything at or below 3700 gives 0. The raw value goes along
		// as the message object.
		int ri = bat <= 4100 ? bat : 4100;		
		if (ri < 3700) ri = 3700;
		int power = (int) ((ri - 3700.0 + 80.0) / 100.0);
		mHandler.obtainMessage(Event.EvBLTBATTERYLEVEL, Event.EvIM, power, bat).sendToTarget(); 
	}

	@Override
	public void onPttStatusChange(int state) {
		mHandler.obtainMessage(Event.EvPTTSTATECHANGE, Event.EvIM, state).sendToTarget();
		
	}

	@Override
	public void onPttDeviceChange(int state, String name) {
		if(deviceStateListener != null) deviceStateListener.onDeviceState(state, name);
	}

	@Override
	public void onJhsSerialNumber(String blt, long sn) {
		// The serial travels as int arg2, so values above 0x7FFFFFFF arrive negative and must be
		// masked with 0xffffffffL to recover them.
		mHandler.obtainMessage(Event.EvBLTMODULEID, Event.EvIM, (int)(sn & 0xffffffffL), blt).sendToTarget();
	}

	@Override
	public void onMiscEvent(int event, int data) {
		// Only the two function keys are forwarded; VolumeKey and Charger events are dropped here.
		if(event == MiscEvent.FuncKey1)
			mHandler.obtainMessage(SubEvent.EvBltBackKey, Event.EvFSM, data).sendToTarget();
		else if(event == MiscEvent.FuncKey2)
			mHandler.obtainMessage(SubEvent.EvBltPLastKey, Event.EvFSM, data).sendToTarget();
	}
}
