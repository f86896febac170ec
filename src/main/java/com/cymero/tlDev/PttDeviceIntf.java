/*
 * PTT source contract: type codes 11, 12 and 13, plus press, misc, battery, device-change and
 * serial-number callbacks.
 */
package com.cymero.tlDev;

public interface PttDeviceIntf {
	int PTT_TYPE_BLE = 11;
	int PTT_TYPE_SPP = 12;
	int PTT_TYPE_SCREEN = 13;

	void onPttPressed(int pressed);
	void onMiscEvent(int what, int param);
	void onBatteryLevel(int level);
	void onPttDeviceChange(int added, String name);
	void onJhsSerialNumber(String sn, long ver);
	int getPttType();
}
