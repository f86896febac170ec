/*
 * Callbacks a PTT source uses to report battery, PTT state, device state, module serial number and
 * key events, plus its type.
 */
package com.bluetooth.sdk.dev;

public interface PttDeviceListener {
	public void onBatteryLevel(int mBattery);
	
	public void onPttStatusChange(int pttStatus);
	
	public void onPttDeviceChange(int pttDeviceStatus, String name);
	
	public void onJhsSerialNumber(String blt, long sn);
	
	public void onMiscEvent(int event,int i);
	
	public int getPttType();
	
}
