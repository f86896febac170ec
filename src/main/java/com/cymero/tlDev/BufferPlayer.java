package com.cymero.tlDev;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Build;

import com.cymero.sdk.TulApi;
import com.cymero.sdk.entity.TLLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Plays one in-memory AMR buffer through MediaPlayer and a MediaDataSource, reporting start and
 * stop to the listener.
 */
public class BufferPlayer {
    public static final String TAG = "lastspee.plyr";

    private final BufferPlayerListener onPlayerStates; // state listener

    private MediaPlayer lsPlayer; // playback player.

    private int playIdx;

    public BufferPlayer(BufferPlayerListener onState) {
        lsPlayer = null;
        playIdx = 0;
        onPlayerStates = onState;
    }

    // counts the complete AMR frames in the len bytes of ibuf starting at startIdx.
    private static int getFramesInPacket(byte[] ibuf, int startIdx, int len) {
        int nFrames = 0;
        int idx = 0;

        while (idx < len) {
            byte frameTable = ibuf[startIdx + idx];
            int frameBytelen = TulApi.amr_format2len(frameTable);
            // Each frame is a one-byte header plus frameBytelen payload bytes. Counting stops at
            // an unknown header (-1) or a truncated final frame. Example: with 31-byte payloads
            // and len 70, two 32-byte frames count and the last 6 bytes don't.
            if (frameBytelen == -1 || idx + frameBytelen + 1 > len) {
                break;
            }
            nFrames++;
            idx += frameBytelen + 1; // point to the next frame.
        }
        return nFrames;
    }

    private void startWithNotify(AudioDeviceInfo device, int streamType, byte[] voiceData) {
        final byte[] mpBuf;
        int playlen = voiceData.length;
        // 6 is the length of the "#!AMR\n" header added in front of the raw frames. Example: 320
        // voice bytes become a 326-byte buffer.
        int lssize = playlen + 6; // AMR_MAGIC

        mpBuf = new byte[lssize];
        byte[] amr_mtag = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(amr_mtag, 0, mpBuf, 0, amr_mtag.length);
        System.arraycopy(voiceData, 0, mpBuf, 6, playlen);

        if (lsPlayer != null)
            lsPlayer.release(); // an earlier clip still playing gives way to this one.
        lsPlayer = new MediaPlayer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // setPreferredDevice exists from API 28. Older versions rely on the stream type alone.
            lsPlayer.setPreferredDevice(device);
        }
        AudioAttributes.Builder audioAttributes = new AudioAttributes.Builder();
        audioAttributes.setLegacyStreamType(streamType);
        audioAttributes.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);
        lsPlayer.setAudioAttributes(audioAttributes.build());

        // Releasing the finished player and clearing the field if it still holds it keeps
        // stopPlayLast from touching a released player.
        lsPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (onPlayerStates != null)
                    onPlayerStates.onPlaylastStopped(playIdx);
                mediaPlayer.release();
                if (lsPlayer == mediaPlayer) {
                    lsPlayer = null;
                }
            }
        });

        MediaDataSource ds = new MediaDataSource() {
            long atPos = 0;

            @Override
            public int readAt(long position, byte[] buffer, int offset, int size) {
                TLLogger.Log().i(TAG, "last speech: readAt " + position + ", offset=" + offset + ", len=" + size);
                // return the count of bytes read.

                if (position + size >= lssize) {
                    // to the end of stream.
                    if (position >= lssize)
                        return -1;
                    // A read that reaches the end copies only what remains. Example: lssize 326,
                    // position 300, size 100 copies 26 bytes. At or past the end it returns -1
                    // (end of stream).
                    atPos = lssize;
                    System.arraycopy(mpBuf, (int) position, buffer, offset, (int) (lssize - position));
                    return (int) (lssize - position);
                } else if (size > 512) {
                    // Larger requests are capped at 512 bytes per call.
                    atPos = position + 512;
                    System.arraycopy(mpBuf, (int) position, buffer, offset, 512);
                    return 512;
                }

                atPos = position + size;
                System.arraycopy(mpBuf, (int) position, buffer, offset, size);
                return size;
            }

            @Override
            public long getSize() {
                // The full buffer length, however far reads have advanced.
                long remain = mpBuf.length - atPos;
                TLLogger.Log().i(TAG, "last speech: getSize at:" + atPos + ", remains:" + remain);
                return mpBuf.length;
            }

            @Override
            public void close() {
                // The player closes its source on release; the completion listener and
                // stopPlayLast report the stop.
                TLLogger.Log().i(TAG, "last speech: mediaSource stopped.");
            }
        };

        lsPlayer.setDataSource(ds);
        try {
            // prepare() runs synchronously. On failure the player is released and the error
            // rethrown unchecked.
            lsPlayer.prepare();
            TLLogger.Log().i(TAG, "last speech: start media player.");
            lsPlayer.start();
        } catch (IOException e) {
            lsPlayer.release();
            lsPlayer = null;
            throw new RuntimeException(e);
        }
    }

    public void playLastSpeaking(AudioDeviceInfo device, int streamType, int entryId, byte[] voiceBuf) {
        TLLogger.Log().i(TAG, "audio track play back @" + entryId + " len: " + voiceBuf.length);
        int playBytes = voiceBuf.length;
        // Set before starting so the callbacks for this playback carry this entry's id.
        playIdx = entryId;

        startWithNotify(device, streamType, voiceBuf);

        if (onPlayerStates != null) {
            // Reported only after start() returns. A failed prepare throws before this point.
            onPlayerStates.onPlaylastStarted(playIdx, getFramesInPacket(voiceBuf, 0, playBytes) * 2);
        }
    }

    /**
     * Reports a stop even when nothing is playing.
     */
    public void stopPlayLast() {
        if (lsPlayer != null) {
            lsPlayer.stop();
            lsPlayer.release();
            lsPlayer = null;
        }
        if (onPlayerStates != null) {
            onPlayerStates.onPlaylastStopped(playIdx);
        }
    }

}
