/*
 * Reports Wi-Fi connectivity, but always returns true without checking the context.
 */
package com.cymero.sdk.util;

import android.content.Context;

public class DeviceUtil {

	public static boolean isWifiConnect(Context context) {
		return true;
	}
	
}
