/*
 * Callbacks for playback start and stop, output selection, new speech records, last-speaking
 * replay, and recorder and player meters.
 */
package com.cymero.tlDev;

public interface OnAudioDeviceListener {
	void onStartPlaying(int eType, int index, int duration);
	void onPlayStopped(int eType);
	void onOutDeviceSelected(int eType);
	void onNewSpeakingCatched(HistoryRecord hr);
	void onPlayLastSpeaking(int eType, int sum);
    void onPlayLastSpeakingEnd(int eType);
	void onRecorderMeter(int db);
	void onPlayerMeter(int db);
}
