/*
 * Routes the built-in device's audio through AudioManager, using the current input and output
 * devices kept by AudioBase. For a Bluetooth A2DP output, Controller.isPttPressed decides the
 * route. With PTT up, A2DP is switched on and the output device is returned. With PTT down, the
 * speakerphone is used and output() returns the shared notify device.
 */
package com.cymero.tlDev;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import androidx.annotation.NonNull;

import com.cymero.sdk.Controller;
import com.cymero.sdk.entity.TLLogger;

/** @noinspection SpellCheckingInspection*/
public class PhoneBody extends AudioBase {
	public static final String TAG = "Phonebody";

	/**
	 * Static and null until setNotifyDevice runs, so output() can return null when the output is
	 * A2DP and PTT is pressed.
	 */
	private static AudioDeviceInfo notiDevice;

	public PhoneBody(Context c, AudioDeviceInfo in, AudioDeviceInfo out) {
		super(c, in, out);
	}

	public void setNotifyDevice(AudioDeviceInfo device) {
		notiDevice = device;
	}

	@Override
	public int getType() {
		return AudioDeviceApi.DevType.BUILDIN;
	}

	@NonNull
	@Override
	public String getName() {
		return "PhoneBody";
	}

	@Override
	public void turnOffOutput() {
		if (currDevices[DIR.OUT].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
			mAudioManager.setBluetoothA2dpOn(false);
		}
	}

	@Override
	public boolean turnOnOutput() {
		mAudioManager.setMode(AudioManager.MODE_NORMAL);

		TLLogger.Log().i(TAG, "turnOn output, dev type=" + currDevices[DIR.OUT].getType() + ", ptt=" + Controller.isPttPressed());
		// After turning A2DP on, sleeps 100 ms on the caller's thread and ignores interrupts;
		// every path returns true.
		if (currDevices[DIR.OUT].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP && !Controller.isPttPressed()) {
			TLLogger.Log().i(TAG, "set a2dp on.");
			mAudioManager.setBluetoothA2dpOn(true);
			try {
				Thread.sleep(100L);
			} catch (InterruptedException ignore) {}
		} else {
			TLLogger.Log().i(TAG, "set speaker on.");
			mAudioManager.setSpeakerphoneOn(true);
		}
		return true;
	}

	@Override
	public AudioDeviceInfo output() {
		if (currDevices[DIR.OUT].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP && Controller.isPttPressed()) {
			TLLogger.Log().i(TAG, "return notify dev.");
			return notiDevice;
		}
		TLLogger.Log().i(TAG, "return out dev." );
		return currDevices[DIR.OUT];
	}

	@Override
	public void close() {}
}
