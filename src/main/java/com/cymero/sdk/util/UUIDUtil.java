/*
 * Produces a stable device identifier and stores it in a private preferences file under the uuid
 * key, so later calls return the stored value. The first value is a name-based UUID made from the
 * Android ID. If the Android ID equals a fixed constant, it is made from the telephony device ID
 * instead, or is random when that ID is empty. The result is then cut to 20 hex characters.
 */
package com.cymero.sdk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

public class UUIDUtil {
    protected static String sUUID = null;

    private static String get20LengthUUID(String uuid) {
        // Keeps the first four dash-separated groups, 8+4+4+4 characters, and drops the final
        // 12-character group.
        String[] uuids = uuid.split("-");
        return uuids[0] + uuids[1] + uuids[2] + uuids[3];
    }
    protected static final String PREFS_UUID_KEY = "uuid";
    protected static final String UUID_PREFS_FILE = "uuid.xml";

    private static String digits(long val, int digits) {
        long hi = 1L << (digits * 4);
        return Long.toHexString(hi | (val & (hi - 1))).substring(1);
    }

    private static String getSavedUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(UUID_PREFS_FILE, Context.MODE_PRIVATE);
        return prefs.getString(PREFS_UUID_KEY, null);
    }

    private static void saveUUID(Context context, String uuid) {
        SharedPreferences prefs = context.getSharedPreferences(UUID_PREFS_FILE, Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is stored before getUUID returns.
        prefs.edit().putString(PREFS_UUID_KEY, uuid).commit();
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private static String getDeviceId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getImei is used from API level 26 on and getDeviceId below it; the annotation only
        // silences lint, and the permission is still required at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return telephonyManager.getImei();
        } else {
            return telephonyManager.getDeviceId();
        }
    }

    public static String getUUID(Context context) {
        sUUID = getSavedUUID(context);
        if (!TextUtils.isEmpty(sUUID)) {
            return sUUID;
        }

        // The preferences are read again under the class lock, so two threads that both pass the
        // first check do not each generate and save an ID.
        synchronized (UUIDUtil.class) {
            if (!TextUtils.isEmpty(sUUID)) {
                return sUUID;
            }

            sUUID = getSavedUUID(context);
            if (!TextUtils.isEmpty(sUUID)) {
                return sUUID;
            }

            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            UUID uuid = null;

            try {
                final String ANDROID_ID_BUG_WORK_AROUND = "9774d56d682e549c";

                if (!ANDROID_ID_BUG_WORK_AROUND.equals(androidId)) {
                    // A null Android ID fails here, and that failure, like any other in this
                    // block, is rethrown as RuntimeException.
                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                } else {
                    final String deviceId = getDeviceId(context);
                    if (!TextUtils.isEmpty(deviceId)) {
                        uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
                    } else {
                        uuid = UUID.randomUUID();
                    }
                }

            } catch (Throwable e) {
                throw new RuntimeException(e);
            }

            if (null != uuid) {
                sUUID = uuid.toString();
                sUUID = get20LengthUUID(sUUID);
                saveUUID(context, sUUID);
            }

        }

        return sUUID;
    }
}
