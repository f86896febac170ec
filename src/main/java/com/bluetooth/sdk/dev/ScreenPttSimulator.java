/*
 * Stands in for a hardware handset by passing battery and PTT state straight to the handler, while
 * the device, serial and misc callbacks do nothing.
 */
package com.bluetooth.sdk.dev;

import android.content.Context;
import android.os.Handler;

import com.bluetooth.sdk.entity.Constant;
import com.bluetooth.sdk.entity.Event;

public class ScreenPttSimulator implements PttDeviceListener {
public static final String TAG = "ptts.selector";

private Handler mHandler;

/**
 * The Context is not kept.
 */
public ScreenPttSimulator(Context c, Handler h) {
	mHandler = h;
	}

@Override
	public void onBatteryLevel(int mBattery) {
		// Unlike PttConnection, the raw value goes as arg2 with no mapping to a 0..4 level.
		mHandler.obtainMessage(Event.EvBLTBATTERYLEVEL, Event.EvIM, mBattery).sendToTarget();
	}

	@Override
	public void onPttStatusChange(int pttStatus) {
		mHandler.obtainMessage(Event.EvPTTSTATECHANGE, Event.EvIM, pttStatus).sendToTarget();
	}

	@Override
	public void onPttDeviceChange(int pttDeviceStatus, String name) {
		
	}

	@Override
	public void onJhsSerialNumber(String blt, long sn) {
		
	}

	@Override
	public void onMiscEvent(int event, int data) {
		
	}

	@Override
	public int getPttType() {
		return Constant.PTT_TYPE_SCREEN;
	}

	}
