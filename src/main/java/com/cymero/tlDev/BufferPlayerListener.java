/*
 * Callbacks that report playback of a recorded clip by its entry index; BufferPlayer passes twice
 * the AMR frame count as playlen.
 */
package com.cymero.tlDev;

public interface BufferPlayerListener {

    void onPlaylastStarted(int idx, int playlen);

    void onPlaylastStopped(int idx);

    void onPlaylastFailed(int res);

}
