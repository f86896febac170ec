/*
 * Wraps the NotificationChannel constructor; it can be called only on Android O and later, where
 * notification channels exist.
 */
package com.cymero.sdk;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Notification channels of the service.
 */
public class NotificationChannels {

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel createNotificationChannel(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
