/*
 * Bluetooth GATT service, characteristic and descriptor UUIDs are kept as strings in the 128-bit
 * Bluetooth base form, and getUuid turns one into a UUID object. Some strings use upper-case hex;
 * UUID.fromString ignores case, so compare parsed UUIDs rather than raw strings.
 */
package com.cymero.tlDev;

import java.util.UUID;

public class BtSmartUuid {

    // Battery Service
    public static final String BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
    public static final String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";

    // Device Information Service
    public static final String DEVICE_INFORMATION_SERVICE = "0000180A-0000-1000-8000-00805f9b34fb";
    public static final String MANUFACTURER_NAME = "00002A29-0000-1000-8000-00805f9b34fb";

    public static final String CCC = "00002902-0000-1000-8000-00805f9b34fb"; // characteristic config descriptor

    // off-spec Pryme PTT
    public static final String PRYME_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String PRYME_PTT_CHAR = "0000ffe1-0000-1000-8000-00805f9b34fb";
    /**
     * Same value as CCC, the client characteristic configuration descriptor.
     */
    public static final String PRYME_PTT_DESC = "00002902-0000-1000-8000-00805f9b34fb";

    // off-spec Transceiver Service
    public static final String PTT_SERVICE = "0000a2a0-0000-1000-8000-00805f9b34fb";

    // writable Characteristics:
    public static final String PTT_CMD = "0000a2a3-0000-1000-8000-00805f9b34fb";

    // readable / notifiable Characteristics:
    public static final String PTT_REPORT = "0000a2a4-0000-1000-8000-00805f9b34fb";
    public static final String PTT_STATUS = "0000a2a5-0000-1000-8000-00805f9b34fb";


    /**
     * Throws IllegalArgumentException for a string not in UUID form.
     */
    public static UUID getUuid(String uuid) {
        return UUID.fromString(uuid);
    }
}
