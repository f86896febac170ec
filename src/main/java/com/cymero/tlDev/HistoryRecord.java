package com.cymero.tlDev;

import java.io.Serializable;

/**
 * One history entry, voice or text. Serializable, so any new field must be serializable too.
 */
public class HistoryRecord implements Serializable {
    public boolean played; // returned voice: played after dw or just returned by server
    public int owner;
    public int session;
    public long tag;
    /**
     * Length in 100 ms units: 35 means 3.5 s.
     */
    public long recordLengthIn100ms;

    public String text;
    public byte[] mediaData;
    public int mediaDataLen;
    public String nickName = "";
    public int recordDataBytes;

    /**
     * recordDataBytes starts as dwDataLen until setMedia replaces it.
     */
    public HistoryRecord(boolean isPlayed, int ownerId, int sessionId, long tagId, long recordLen, int dwDataLen) {
        text = null;
        mediaData = null;
        mediaDataLen = 0;
        played = isPlayed;
        owner = ownerId;
        session = sessionId;
        tag = tagId;
        recordLengthIn100ms = recordLen;
        recordDataBytes = dwDataLen;
    }

    /**
     * Copies the whole array, not just audioLen bytes. Returns false for null or when audioLen
     * exceeds the array. Sets recordDataBytes to the array length and leaves mediaDataLen
     * unchanged.
     */
    public boolean setMedia(byte[] audioData, int audioLen) {
        if (audioData == null || audioLen > audioData.length)
            return false;
        mediaData = new byte[audioData.length];
        recordDataBytes = audioData.length;
        System.arraycopy(audioData, 0, mediaData, 0, audioData.length);
        return true;
    }

    @Override
    public String toString() {
        return "HistoryRecord{" +
                "played=" + played +
                ", owner=" + owner +
                ", session=" + session +
                ", tag=" + tag +
                ", length=" + recordLengthIn100ms +
                ", text='" + text + '\'' +
                ", mediaDataLen=" + mediaDataLen +
                ", nickName='" + nickName + '\'' +
                '}';
    }
}
