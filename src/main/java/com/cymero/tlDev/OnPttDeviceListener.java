/*
 * Receives the PTT press status, miscellaneous device events and device connection state changes.
 */
package com.cymero.tlDev;

public interface OnPttDeviceListener {
	void onPttPressed(int status);
	void onMiscEvent(int evId, long evLongVal, String evObjVal);
	void onDeviceState(int state, String device);
}
