package com.cymero.sdk;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.cymero.sdk.entity.TLLogger;
import com.cymero.tlDev.AudioBase;
import com.cymero.tlDev.AudioDeviceApi;
import com.cymero.tlDev.Headset;
import com.cymero.tlDev.PhoneBody;

/**
 * The engine's real-time audio on the route AudioDeviceApi chooses: a recorder (AudioRecord) and a track
 * (AudioTrack) are opened there, which checks the route and holds the talk volume; the engine stand-in
 * carries no voice, so no samples pass through them. PhoneBody is the built-in route; Headset routes the
 * wired and the SCO device as the communication device.
 */
public class RtAudio {
    private static final String TAG = "RtAudio";
    private static final int RATE = 8000; // AMR-NB

    private final Controller ctl;
    private final AudioBase.StateListener listener;
    private AudioBase route = null;
    private AudioRecord recorder = null;
    private AudioTrack player = null;
    private boolean undisturbed = false;
    private float volume = 1.0f;

    public RtAudio(Controller controller, AudioBase.StateListener l) {
        ctl = controller;
        listener = l;
    }

    /**
     * A route that fails to open is reported; AudioDeviceApi then falls back to BUILDIN, so a failing
     * BUILDIN is only logged.
     */
    public synchronized void setAudioDevice(int devType, AudioDeviceInfo in, AudioDeviceInfo out, AudioDeviceInfo notify) {
        close();
        if (devType == AudioDeviceApi.DevType.BUILDIN) {
            PhoneBody body = new PhoneBody(ctl, in, out);
            body.setNotifyDevice(notify);
            route = body;
        } else {
            route = new Headset(ctl, in, out);
        }
        int buf = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        player = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(getCurrentStream()).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(Math.max(buf, 640)).build();
        player.setPreferredDevice(route.output());
        applyVolume();
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioRecord.getMinBufferSize(RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 640));
        recorder.setPreferredDevice(in);
        boolean ok = route.turnOnOutput() && player.getState() == AudioTrack.STATE_INITIALIZED
                && recorder.getState() == AudioRecord.STATE_INITIALIZED;
        TLLogger.Log().i(TAG, "route " + route.getName() + " open=" + ok);
        if (!ok && devType != AudioDeviceApi.DevType.BUILDIN) {
            listener.OnAudioDeviceError(devType);
        }
    }

    private void close() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (route != null) {
            route.turnOffOutput();
            route.close();
            route = null;
        }
    }

    public synchronized void setUndisturbedSt(boolean on) {
        undisturbed = on;
        applyVolume();
    }

    public synchronized void setPlaybackVolume(float v) {
        volume = v;
        applyVolume();
    }

    // undisturbed: the real-time playback is silent
    private void applyVolume() {
        if (player != null) {
            player.setVolume(undisturbed ? 0f : volume);
        }
    }

    /**
     * History replay (MediaPlayer) on the current route: its output is turned on for the replay.
     */
    public synchronized void routePlayer(boolean on) {
        if (route != null && on) {
            route.turnOnOutput();
        }
    }

    public synchronized AudioDeviceInfo getOutputDevice() {
        return route == null ? null : route.output();
    }

    public synchronized int getCurrentStream() {
        return route == null || route.getType() == AudioDeviceApi.DevType.BUILDIN
                ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
    }
}
