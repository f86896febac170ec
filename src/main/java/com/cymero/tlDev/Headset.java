/*
 * Wired earphone audio device that reports the WIRED type and a fixed name. turnOnOutput routes
 * communication audio to currDevices[DIR.OUT] through setCommunicationDevice from API level S, and
 * through the older setWiredHeadsetOn flag before that. close has nothing to release.
 */
package com.cymero.tlDev;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.os.Build;

public class Headset extends AudioBase {
    public static final String TAG = "Headset";

    @Override
    public int getType() {
        return AudioDeviceApi.DevType.WIRED;
    }

    @Override
    public String getName() {
        return "EarPhone";
    }

    public Headset(Context context, AudioDeviceInfo inputDev, AudioDeviceInfo outputDev) {
        super(context, inputDev, outputDev);
    }

    @Override
    public boolean turnOnOutput(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mAudioManager.setCommunicationDevice(currDevices[DIR.OUT]);
        } else {
            mAudioManager.setWiredHeadsetOn(true);
        }
        return true;
    }

    @Override
    public void close() {}
}
