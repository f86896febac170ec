/*
 * Holds GATT service, characteristic and descriptor identifiers as 128-bit UUID strings built on
 * the Bluetooth base UUID, and turns any of them into a java.util.UUID on demand through getUuid.
 */
package com.bluetooth.sdk.entity;

import java.util.UUID;

public class BtSmartUuid {

	//PTT Service UUIDs
	
	public static final String PTT_SERVICE = "0000a2a0-0000-1000-8000-00805f9b34fb";
	public static final String PTT_CMD = "0000a2a3-0000-1000-8000-00805f9b34fb";
	public static final String PTT_REPORT = "0000a2a4-0000-1000-8000-00805f9b34fb";
	public static final String PTT_STATUS = "0000a2a5-0000-1000-8000-00805f9b34fb";

	
	public static final String PRYME_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
	public static final String PRYME_PTT_CHAR = "0000ffe1-0000-1000-8000-00805f9b34fb";
	
	public static final String DEVICE_INFORMATION_SERVICE = "0000180A-0000-1000-8000-00805f9b34fb";
	
	public static final String BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
	public static final String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";
	
	
	public static final String CCC = "00002902-0000-1000-8000-00805f9b34fb";
	
	public static final String MANUFACTURER_NAME = "00002A29-0000-1000-8000-00805f9b34fb";
	
	
	 /**
	  * UUID.fromString reads hex digits in either case, so upper-case entries such as 0000180A
	  * give the same UUID as lower case; a malformed string throws rather than returning.
	  */
	 public static UUID getUuid(String str) {
		 return UUID.fromString(str);
	 }
}
