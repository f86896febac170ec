/*
 * Acts as the type-13 PTT source. Press, misc, device-change and serial-number callbacks do
 * nothing; only the battery level reaches the Handler.
 */
package com.cymero.tlDev;

import android.content.Context;
import android.os.Handler;

public class ScreenPttSimulator implements PttDeviceIntf {
	private Handler mHandler;
	public static final String TAG = "ptt.selector";

	public ScreenPttSimulator(Context c, Handler handler) {
		mHandler = handler;
	}

	@Override
	public int getPttType() {
		return PTT_TYPE_SCREEN;
	}

	@Override
	public void onPttPressed(int status) { }

	@Override
	public void onMiscEvent(int evId, int param) { }

	@Override
	public void onBatteryLevel(int batterylevel) {
		// Posts what 10, arg1 11 and arg2 set to the level, handled on the Handler's Looper
		// thread.
		mHandler.obtainMessage(10, 11, batterylevel).sendToTarget();
	}

	@Override
	public void onPttDeviceChange(int conn, String name) {}

	@Override
	public void onJhsSerialNumber(String sn, long ver) {}
}
