/*
 * Base for audio device wrappers that holds the context, the current input and output devices in a
 * two-slot array indexed by DIR, and the system AudioManager. The turn-on methods report success
 * and the turn-off methods do nothing unless a subclass overrides them. Subclasses must supply
 * getType, getName and close.
 */
package com.cymero.tlDev;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/**
 * 音频设备基类，对Android原生AudioManager的进一步封装
 */
public abstract class AudioBase {
    public static final String TAG = "Audio.Base";

    public static final int OFF = 0;
    public static final int ON = 1;

    public static final int IOK = 2;
    public static final int IERR = 4;

    //对Android系统音频的封装，并便于统一操作音频输入输出设备
    public static AudioManager mAudioManager;

    /**
     * 音频输入输出
     */
    public interface DIR {
        int IN  = 0;
        int OUT = 1;
    }

    /**
     * 音频设备切换状态监听
     */
    public interface StateListener {
        void OnAudioDeviceError(int type);
        void OnAudioStatusChange(int status);
        void OnAudioDevConnectChange(int status);
    }
    public Context mContext;
    /**
     * Slot DIR.IN holds the input device and DIR.OUT the output device; either may be null if the
     * constructor was given null.
     */
    public final AudioDeviceInfo[] currDevices = new AudioDeviceInfo[2];
    public boolean phoneCallOn = false;
    public boolean isOutputOn = false;

    /**
     * 构造函数
     * @param c - Android系统上下文
     */
    public AudioBase(Context c, AudioDeviceInfo device2in, AudioDeviceInfo device2out)
    {
        mContext = c;

        currDevices[DIR.IN] = device2in;
        currDevices[DIR.OUT] = device2out;

        // mAudioManager is static, so each new instance replaces the manager that all instances
        // share.
        mAudioManager = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setPhoneCallOn(boolean on) {
        phoneCallOn = on;
    }

    /**
     * 获取当前使用的音频输入设备
     * @return - AudioDeviceInfo
     */
    public AudioDeviceInfo input() { return currDevices[DIR.IN];}

    /**
     * 获取当前用的音频输出设备
     * @return - AudioDeviceInfo
     */
    public AudioDeviceInfo output() { return currDevices[DIR.OUT];}

    public abstract int getType();
    public abstract String getName();

    public boolean turnOnInput() {
        return true;
    }

    public void turnOffInput() {
        //do nothing
    }

    public boolean turnOnOutput() {
        return true;
    }

    public void turnOffOutput() {
        //do nothing
    }

    public abstract void close();
}
