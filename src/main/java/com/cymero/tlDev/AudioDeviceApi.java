/*
 * Tracks which audio devices are present, chooses an input/output pair for the real-time audio
 * engine, captures recorded speech into history records, and plays such records back under audio
 * focus. The constructor fills three device tables indexed by DevType and selects from them.
 * Headset-plug broadcasts, Bluetooth ACL events (through a delayed HFPDeviceDetector) and device
 * errors reported by RtAudio all lead back to flushCurrentDevice followed by autoSelectDevice.
 * Playback asks for focus first and runs on an AsyncPlayer thread, and focus changes arrive
 * through AFocusChangedListener on mHandler. Callers receive results through
 * OnAudioDeviceListener, which may be null, so each use is guarded.
 */
package com.cymero.tlDev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.cymero.sdk.Controller;
import com.cymero.sdk.RtAudio;
import com.cymero.sdk.TulApi;
import com.cymero.sdk.entity.TLLogger;

/**
 * @brief manage audio device changing event.
 *
 */

public class AudioDeviceApi {
	
	/**
	 * Slot indexes into the device tables. autoSelectDevice counts downward through them, so a
	 * higher value is preferred over a lower one.
	 */
	public interface DevType {

		public static final int BUILDIN = 0;
		public static final int WIRED = 1;
		public static final int SCO = 2;
		
	}

	/**
	 * Called when playback must stop because audio focus was lost.
	 */
	public interface OnAudioFocusListener {
		void onFocusLoss();
	}

    /**
     * Static, so the setting is shared by every instance. When it is true, recorded speaker
     * history is marked as not played.
     */
    public static boolean undisturbedOn = false;

	private static final String TAG = "AudApi";

	/**
	 * Values of the "state" extra in a headset-plug broadcast, matched in HeadsetPlugReceiver.
	 */
	public static final int PLUGGED = 1;
	public static final int UNPLUGGED = 0;
    public static final int MEDIA_ERROR = 110;

	/**
	 * Static and replaced on each requestAudioFocus call, so only the most recent requester is
	 * told about a focus loss.
	 */
	private static OnAudioFocusListener onFocusListener = null;
	/**
	 * Set in startRecord to the opposite of undisturbedOn and read in stopRecord when the record
	 * is built.
	 */
	private static boolean isSpeakingPlayed = true;
	
	private AFocusChangedListener afChangeListener;

	private Controller signalChannel;
	private AudioManager audioManager;

    private Context mContext = null;
	private Handler mHandler = null;
	private OnAudioDeviceListener onAudioDeviceListener = null;
	private HeadsetPlugReceiver headsetPlugReceiver = null;
	private VolumeObserver volumeObserver = null;
	private BluetoothReceiver bluetoothReceiver = null;
	private HFPDeviceDetector hfpDetector = null;
	private BufferPlayer hisPlayer = null;

	private RtAudio rtAudio = null;

	// indexed by DevType
	private final AudioDeviceInfo[] availableOutDevices = new AudioDeviceInfo[3];
	/**
	 * Each slot is null unless flushCurrentDevice found a matching device on its last scan.
	 */
	private final AudioDeviceInfo[] availableInDevices = new AudioDeviceInfo[3];
	/**
	 * Filled like the output table, except that an A2DP device only ever fills the output slot,
	 * never this one.
	 */
	private final AudioDeviceInfo[] availableNotiDevices = new AudioDeviceInfo[3];

	/**
	 * Guards the three focus flags below, which the focus callback changes on mHandler's thread.
	 */
	private final Object focusLock = new Object();
	private AudioFocusRequest focusRequest = null;

	private boolean playbackDelayed = false;
	private boolean playbackNowAuthorized = false;
	private boolean resumeOnFocusGain = false;

	private boolean bluetoothON = false;
	private boolean bltACLConnected = false;

	/**
	 * Start times in milliseconds; zero means no recording is open. stopRecord divides the speaker
	 * value by 100 to get a default timestamp.
	 */
	private long mStartRecordTsSelf = 0;
	private long mStartRecordTsSpkr = 0;


	/**
	 * The order matters: rtAudio must exist before autoSelectDevice, and the tables must be
	 * scanned before a device can be picked.
	 */
	public AudioDeviceApi(Controller controller, Handler handler) {
		signalChannel = controller;
        mContext = controller.getBaseContext();
		mHandler = handler;
		hisPlayer = new BufferPlayer(new HistoryPlayerListener());
		rtAudio = new RtAudio(signalChannel, new RtDeviceStateListener());
        bluetoothReceiver = new BluetoothReceiver(mContext, new ACLStateListener());

		registerHeadsetReceiver();
		registerVolumeReceiver();

		flushCurrentDevice();
		// SCO is the highest index, so the search runs through every type, preferring Bluetooth,
		// then wired, then built-in.
		autoSelectDevice(DevType.SCO);
	}

	/**
	 * Starts at preferredDevType and walks down to the first type with both an input and an
	 * output; the notification slot may be null. If none matches, i ends at -1, and that value is
	 * still passed to the listener and logged. Example: preferring SCO with only built-in devices
	 * present checks 2, then 1, then picks 0.
	 */
	public void autoSelectDevice(int preferredDevType) {
		// walk down from the preferred type to the first one with both input and output
		int i = preferredDevType;
		for (; i >= 0; --i) {
			if (availableOutDevices[i] != null && availableInDevices[i] != null) {

				rtAudio.setAudioDevice(i, availableInDevices[i], availableOutDevices[i],
						availableNotiDevices[i]);

				break;
			}
		}

		if (onAudioDeviceListener != null) {
			onAudioDeviceListener.onOutDeviceSelected(i);
		}

		TLLogger.Log().i(TAG, "auto select audio device meet: "+i);
	}

	/**
	 * Clears all three tables and then rescans them, so a device that has been removed no longer
	 * leaves a stale entry behind.
	 */
	private void flushCurrentDevice() {

		for (int i = 0; i < availableInDevices.length; i++) {
			availableInDevices[i] = null;
			availableOutDevices[i] = null;
			availableNotiDevices[i] = null;
		}

		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		AudioDeviceInfo[] devs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
		for (AudioDeviceInfo dev : devs) {
			TLLogger.Log().i(TAG, "audio_dev output, name=" + dev.getProductName() + ", type=" + dev.getType() + ", id=" + dev.getId());
			if (dev.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
				availableOutDevices[DevType.BUILDIN] = dev;
				availableNotiDevices[DevType.BUILDIN] = dev;
			} else if (AudioDeviceInfo.TYPE_WIRED_HEADSET == dev.getType() || AudioDeviceInfo.TYPE_WIRED_HEADPHONES == dev.getType()) {
				availableOutDevices[DevType.WIRED] = dev;
				availableNotiDevices[DevType.WIRED] = dev;
			} else if (AudioDeviceInfo.TYPE_BLUETOOTH_SCO == dev.getType()) {
				availableOutDevices[DevType.SCO] = dev;
				availableNotiDevices[DevType.SCO] = dev;
			} else if (AudioDeviceInfo.TYPE_BLUETOOTH_A2DP == dev.getType()) {
				// An A2DP output takes the built-in output slot; which of the two wins depends on
				// the order of the list returned by getDevices.
				availableOutDevices[DevType.BUILDIN] = dev;
			}
		}

		// Headphones without a microphone have no input here, so the WIRED type is only selectable
		// when a wired headset microphone is present.
		devs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
		for (AudioDeviceInfo dev : devs) {
			TLLogger.Log().i(TAG, "audio_dev input, name=" + dev.getProductName() + ", type=" + dev.getType() + ", id=" + dev.getId());
			if (dev.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
				availableInDevices[DevType.BUILDIN] = dev;
			} else if (AudioDeviceInfo.TYPE_WIRED_HEADSET == dev.getType()) {
				availableInDevices[DevType.WIRED] = dev;
			} else if (AudioDeviceInfo.TYPE_BLUETOOTH_SCO == dev.getType()) {
				availableInDevices[DevType.SCO] = dev;
			}
		}
	}

	/**
	delay to query/register Hand-Free device.
	 */
	private void delayIssueHFPDetector() {
		// Creates the detector 750 ms after the ACL event; its HFPListener then rescans and
		// reselects devices.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				// check if bluetooth device exist?
				hfpDetector = new HFPDeviceDetector(mContext, "all", new HFPListener());
			}
		}, 750);
	}

	// pause current playback.
	private void pausePlayback() {
		TLLogger.Log().i(TAG, "pause play back, just cut !");
		if (null != onFocusListener) {
			onFocusListener.onFocusLoss();
		}
	}

	// called when playback may go on; only logs.
	private void playbackNow() {
		TLLogger.Log().i(TAG, "play back now...");
	}

	/**
	 * Always returns true, so a transient focus loss always sets resumeOnFocusGain.
	 */
	private boolean isPlaying() {
		return true;
	}

	/**
	 * The null checks in these register and unregister helpers make repeated calls harmless and
	 * let registration happen again after close.
	 */
	private void registerHeadsetReceiver() {
		if (headsetPlugReceiver == null) {
			headsetPlugReceiver = new HeadsetPlugReceiver();
			IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
			mContext.registerReceiver(headsetPlugReceiver, filter);
		}
	}

    private void registerVolumeReceiver() {
		if (volumeObserver == null) {
			volumeObserver = new VolumeObserver(mHandler);
		    mContext.getContentResolver().registerContentObserver(
                    Settings.System.CONTENT_URI, true, volumeObserver);
        }
    }

	private void unregisterHeadsetReceiver() {
		if (headsetPlugReceiver != null) {
			mContext.unregisterReceiver(headsetPlugReceiver);
			headsetPlugReceiver  = null;
		}
	}

    private void unregisterVolumeReceiver() {
		if (volumeObserver != null) {
			mContext.getContentResolver().unregisterContentObserver(volumeObserver);
			volumeObserver  = null;
		}
    }

	/**
	 * Unregisters the observers and closes the Bluetooth receiver. Audio focus and rtAudio are not
	 * released here.
	 */
	public void close() {
		unregisterVolumeReceiver();
		unregisterHeadsetReceiver();

		if (bluetoothReceiver != null) {
			bluetoothReceiver.close();
			bluetoothReceiver = null;
		}
	}

	public RtAudio getRtAudio() {
		return rtAudio;
	}

	public boolean isPlaybackAuthorized() {
		return playbackNowAuthorized;
	}

	public void playLast() {
		signalChannel.playlast(0);
	}

	/**
	 * Playback starts only when focus is granted at once; a refused or delayed grant means nothing
	 * is played. uriRec is not read.
	 */
	public void playLastSpeaking(int aIdx, byte[] media, HistoryRecord uriRec) {
		if (requestAudioFocus(new OnPlayLastFocusListener())) {
			new AsyncPlayer(aIdx, media).start();
		}
	}

	public void releaseAudioFocus() {
		if (null != focusRequest) {
			audioManager.abandonAudioFocusRequest(focusRequest);
			focusRequest = null;
		}
	}

	/**
	 * Stores afl as the static loss listener even when no new request is made. The focus request
	 * is built and sent only while focusRequest is null; otherwise the previous authorization is
	 * returned unchanged. The audioManager field is also set here, and releaseAudioFocus uses it.
	 */
	public boolean requestAudioFocus(OnAudioFocusListener afl) {
		onFocusListener = afl;
		audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		if (null == afChangeListener) {
			afChangeListener = new AFocusChangedListener();
		}

		if (null == focusRequest) {
			AudioAttributes playbackAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
					.build();

			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(playbackAttributes)
					.setAcceptsDelayedFocusGain(false)
					.setOnAudioFocusChangeListener(afChangeListener, mHandler)
					.build();

			// The result is mapped to flags under focusLock, because the focus callback also
			// writes them from the handler's thread.
			int res = audioManager.requestAudioFocus(focusRequest);
			synchronized(focusLock) {
				if (res == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
					playbackNowAuthorized = false;
				} else if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					playbackNowAuthorized = true;
					playbackNow();
				} else if (res == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
					playbackDelayed = true;
					playbackNowAuthorized = false;
				}
			}
		}

		return playbackNowAuthorized;
	}

	public void setOnAudioDeviceListener(OnAudioDeviceListener listener) {
		onAudioDeviceListener = listener;
	}

	public void setUnDisturb(boolean v) {
		undisturbedOn = v;
		rtAudio.setUndisturbedSt(v);
	}

	public void startRecord() {
		mStartRecordTsSpkr = System.currentTimeMillis();
		TLLogger.Log().i(TAG, "start record speaker, at:" + (int)(mStartRecordTsSpkr/100));
		// Recording while undisturbed marks the speech as not yet played.
		isSpeakingPlayed = !undisturbedOn;
	}

	public void startRecordSelf() {
		mStartRecordTsSelf = System.currentTimeMillis();
		TLLogger.Log().i(TAG, "start record self, at:" + (int)(mStartRecordTsSelf/100));
	}

	public void stopPlayLastSpeaking() {
		hisPlayer.stopPlayLast();
	}

	public void stopRecord(int aIdx, int mUid, String nick, long ts) {
		// Timestamps are in units of 100 ms. Example: a start time of 12,345 ms gives a ts of 123.
		if (ts <= 0) {
			ts = mStartRecordTsSpkr/100;
		}

		TLLogger.Log().i(TAG, "stop recorder for " + ts);
		// A recording runs only when the uid is positive and startRecord has been called.
		// mStartRecordTsSpkr is reset at the end, so a second stop without a new start records
		// nothing.
		if (mUid > 0 && mStartRecordTsSpkr > 0) {

            int len = TulApi.GetLSSize(0);
            // Results of 20 bytes or fewer are dropped, and the six-byte log dump that follows is
            // only reached when len is above 20.
            if (len > 20) {
				byte[] buffer = new byte[len];
				int frames = TulApi.GetLSData(0, buffer, len);

				Log.i(TAG, "last speech: mine=false, " + frames + "-frames, len=" + len + ", buffer: 0x" + Integer.toHexString(buffer[0]&0xFF) + " 0x" + Integer.toHexString(buffer[1]&0xFF)
						+ " 0x" + Integer.toHexString(buffer[2]&0xFF) + " 0x" + Integer.toHexString(buffer[3]&0xFF) + " 0x" + Integer.toHexString(buffer[4]&0xFF)
						+ " 0x" + Integer.toHexString(buffer[5]&0xFF));

				// The duration is frames*20/100. Example: 150 frames gives 3000/100 = 30. The flag
				// is true only if playback was allowed both at the start and now.
				HistoryRecord rec = new HistoryRecord(isSpeakingPlayed && !undisturbedOn, mUid, aIdx, ts, frames*20L/100, len);
				rec.nickName = nick;
				rec.setMedia(buffer, len);

                if (onAudioDeviceListener != null)  {
                    onAudioDeviceListener.onNewSpeakingCatched(rec);
                }
            }

			TLLogger.Log().i(TAG, "stop rec close "+ts);
            mStartRecordTsSpkr = 0;
        }

	}

	/**
	 * Runs on mHandler and reads buffer 1 instead of 0. The record is always marked as played, and
	 * any Throwable is printed rather than passed on. Unlike the speaker path, the start timestamp
	 * is not reset.
	 */
	public void stopRecordSelf(final int aIdx, final int mUid, final String nick) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					final long ts = mStartRecordTsSelf/100;
					int len = TulApi.GetLSSize(1);
					if (len > 20) {
						byte[] buffer = new byte[len];
						int frames = TulApi.GetLSData(1, buffer, len);

						Log.i(TAG, "last speech: mine=true, " + frames + "-frames, len=" + len + ", buffer: 0x" + Integer.toHexString(buffer[0] & 0xFF) + " 0x" + Integer.toHexString(buffer[1] & 0xFF)
								+ " 0x" + Integer.toHexString(buffer[2] & 0xFF) + " 0x" + Integer.toHexString(buffer[3] & 0xFF) + " 0x" + Integer.toHexString(buffer[4] & 0xFF)
								+ " 0x" + Integer.toHexString(buffer[5] & 0xFF));

						HistoryRecord rec = new HistoryRecord(true, mUid, aIdx, ts, frames * 20L / 100, len);
                        rec.nickName = nick;
						rec.setMedia(buffer, len);

						if (onAudioDeviceListener != null) {
							onAudioDeviceListener.onNewSpeakingCatched(rec);
						}
					}

					TLLogger.Log().i(TAG, "stop rec close " + ts);
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
		});
	}

	private class ACLStateListener implements BluetoothReceiver.BltAclStateListener {

		@Override
		public void onAclStateChanged(String device, int status) {
			TLLogger.Log().i(TAG, "ACL listener report: "+device+" st="+status);

			delayIssueHFPDetector();

			// Any status other than EvAclConnected counts as disconnected.
			bltACLConnected = (SubEvent.EvAclConnected == status);
		}

		@Override
		public void onBltTurnedOn(boolean on) {
			TLLogger.Log().i(TAG, "bluetooth turned on = "+on);
			bluetoothON = on;
		}
	}

	private class AFocusChangedListener implements AudioManager.OnAudioFocusChangeListener {

		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				// The resume work only logs through playbackNow; the flags are cleared so that a
				// later gain does nothing.
				if (playbackDelayed || resumeOnFocusGain) {
					synchronized(focusLock) {
						playbackDelayed = false;
						resumeOnFocusGain = false;
					}
					playbackNow();
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
					// A permanent loss clears authorization and abandons the request, so the next
					// requestAudioFocus builds a new one.
					synchronized(focusLock) {
						resumeOnFocusGain = false;
						playbackDelayed = false;
						playbackNowAuthorized = false;
					}
					// The loss is for good: the next playback asks the system again.
					releaseAudioFocus();
					pausePlayback();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					synchronized(focusLock) {
						// The focus request is kept on a transient loss, so playbackNowAuthorized
						// stays as it was.
						resumeOnFocusGain = isPlaying();
						playbackDelayed = false;
					}
					pausePlayback();
				break;
			}
		}
	}


	/**
	 * Reacts to the detector delayed by delayIssueHFPDetector. On a connect change it reselects
	 * with SCO preferred and drops the one-shot detector.
	 */
	private class HFPListener implements AudioBase.StateListener {

		@Override
		public void OnAudioDevConnectChange(int nNewState) {
			TLLogger.Log().i(TAG, "HFP detector report "+((nNewState==AudioBase.ON)?"ON":"OFF"));
			flushCurrentDevice();
			autoSelectDevice(DevType.SCO);

			if (hfpDetector != null) {
				hfpDetector.release();
				hfpDetector = null;
			}
		}

		@Override
		public void OnAudioStatusChange(int nNewStatus) {}

		@Override
		public void OnAudioDeviceError(int audioErrCode) {
			// HFP not present, fall back to wired or built-in.
			flushCurrentDevice();
			// Preferring WIRED skips the SCO slot, so a Bluetooth device still listed is not
			// chosen.
			autoSelectDevice(DevType.WIRED);
		}

	}

	private class OnPlayLastFocusListener implements OnAudioFocusListener {
		@Override
		public void onFocusLoss() {
			hisPlayer.stopPlayLast();
		}
	}

	/**
	 * Both the stop and failure callbacks undo the routePlayer(true) made in AsyncPlayer. A
	 * failure is reported as a start with a uid and duration of zero.
	 */
	private class HistoryPlayerListener implements BufferPlayerListener {

		@Override
		public void onPlaylastFailed(int res) {
			rtAudio.routePlayer(false);

			if (onAudioDeviceListener != null) {
				onAudioDeviceListener.onPlayLastSpeaking(0, 0);
			}
		}

		@Override
		public void onPlaylastStarted(int mUid, int dur) {
			if (onAudioDeviceListener != null) {
				onAudioDeviceListener.onPlayLastSpeaking(mUid, dur);
			}
		}

		@Override
		public void onPlaylastStopped(int res) {
			rtAudio.routePlayer(false);

			if (onAudioDeviceListener != null) {
				onAudioDeviceListener.onPlayLastSpeakingEnd(res);
			}
		}

	}

	private class RtDeviceStateListener implements AudioBase.StateListener {

		@Override
		public void OnAudioDevConnectChange(int eDevChanged) {

		}

		@Override
		public void OnAudioStatusChange(int nNewStatus) {
		}

		/**
		 * Waits 500 ms, then reselects from the current tables without rescanning, starting at
		 * BUILDIN, so only the built-in pair can be chosen.
		 */
		@Override
		public void OnAudioDeviceError(final int audioErrCode) {
			// fall back to the built-in device after a short delay.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					autoSelectDevice(DevType.BUILDIN);
				}
			}, 500);

		}
	}

    /**
     * Registered on all system settings, so any settings change triggers a volume update.
     */
    public class VolumeObserver extends ContentObserver {
        public VolumeObserver(Handler hh) {
            super(hh);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

			AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			int cur = audioManager.getStreamVolume(rtAudio.getCurrentStream());
			int m = audioManager.getStreamMaxVolume(rtAudio.getCurrentStream());

			// Maps the stream volume to a fraction between 0 and 1. Example: 7 of 15 gives about
			// 0.467.
			float prc = cur * 1.0f / m;
			if (rtAudio != null) {
				rtAudio.setPlaybackVolume(prc);
			}

        }
    }

	public class HeadsetPlugReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ( (intent != null) &&
                    (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) ) {
				// A missing extra gives -1, which falls through to the default branch and is only
				// logged.
				int ret = intent.getIntExtra("state", -1);
				switch (ret) {
					case AudioDeviceApi.UNPLUGGED:
						TLLogger.Log().i(TAG, "headset unplugged.");
						flushCurrentDevice();
						autoSelectDevice(DevType.SCO);

						break;

					case AudioDeviceApi.PLUGGED:
						TLLogger.Log().i(TAG, "headset plugged in.");
						flushCurrentDevice();
						autoSelectDevice(DevType.SCO);
						break;

					default:
						TLLogger.Log().i(TAG, "ACTION_HEADSET_PLUG ret:"+ret);
				}
			}
		}
	} // End of class HeadsetPlugReceiver

    /**
     * Plays one history buffer on its own thread, so the caller of playLastSpeaking is not
     * blocked.
     */
    private class AsyncPlayer extends Thread {

		private int mIdx = 0;
		private byte[] mMedia = null;

		AsyncPlayer(int rIdx, byte[] media) {
			mIdx = rIdx;
			mMedia = media;
		}

		@Override
		public void run() {
			// play back on a separate thread.
            if (rtAudio != null) {
				// The player is routed here before playback. HistoryPlayerListener routes it back when
				// playback stops or fails.
				rtAudio.routePlayer(true);

				hisPlayer.playLastSpeaking(rtAudio.getOutputDevice(), rtAudio.getCurrentStream(),
						mIdx, mMedia);
			}
		}
	}
}
