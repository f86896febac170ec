package com.cymero.sdk;

import com.cymero.sdk.entity.Constants;
import com.cymero.sdk.entity.TLLogger;
import com.cymero.tlDev.AudioDeviceApi;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native PoC engine (no library exists). It keeps the Java side's contract and does no
 * protocol work itself: each AT+POC command goes as one text line to the server named by the system
 * property "tulapi.server" ("ip:port", default 127.0.0.1:7100) over the app's own transport
 * (tcpRequest -> Controller's TcpSock), and each line that arrives is handed to onPocAck. There is no
 * codec: the last-speech buffers hold AMR-NB frames whose count follows a talk's duration.
 */
public class TulApi {
    private static final String TAG = "TulApi";
    private static final String SERVER = "127.0.0.1:7100";
    // AMR-NB payload bytes of FT 0..15 (RFC 4867): modes 0-7, SID, reserved 9-14, NO_DATA
    private static final int[] AMR_SIZES = {12, 13, 15, 17, 19, 20, 26, 31, 5, -1, -1, -1, -1, -1, -1, 0};
    private static final int FT = 7; // frames kept in MR122

    private static TulApi engine;
    private static boolean open, connected;
    private static final List<String> pending = new ArrayList<>();
    private static final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private static final byte[][] lastSpeech = {new byte[0], new byte[0]}; // 0 received, 1 own
    private static final int[] lastFrames = new int[2];

    private final Controller ctl;
    private OnPocMessageListener listener;
    // what the relayed lines told about self, members and the talk going on
    private int myUid, talkCid, talkUid;
    private String myNick, talkNick;
    private long talkStart;
    private boolean selfTalk;
    private final Map<String, Integer> uids = new HashMap<>();

    public TulApi(Controller controller, RtAudio rtAudio) {
        ctl = controller;
        engine = this;
    }

    public void setOnPocListener(OnPocMessageListener l) {
        listener = l;
    }

    public static void CachePath(byte[] path) {
    }

    /** Opens the transport; the server greets with +POC:RDY. */
    public static synchronized void Init(int cellOn, String config) {
        if (open || engine == null) return;
        String[] server = System.getProperty("tulapi.server", SERVER).split(":");
        open = true;
        engine.listener.tcpRequest(Constants.SockReq.START, server[0].getBytes(), Integer.parseInt(server[1]));
    }

    /** One command, one line; poweroff also closes the transport so that the next Init reconnects. */
    public static synchronized void sendPocCmd(byte[] cmd, int len) {
        String s = new String(cmd, 0, len, StandardCharsets.UTF_8);
        if (s.endsWith("\r\n")) s = s.substring(0, s.length() - 2);
        if (!open) return;
        if (connected) send(s);
        else pending.add(s);
        if (s.equals("AT+POC=19000000")) closeTransport(Constants.SockReq.STOP);
    }

    private static void closeTransport(int req) {
        engine.listener.tcpRequest(req, null, 0);
        open = connected = false;
        pending.clear();
        line.reset();
    }

    private static void send(String s) {
        byte[] b = (s + "\n").getBytes(StandardCharsets.UTF_8);
        engine.listener.tcpRequest(Constants.SockReq.DATA, b, b.length);
    }

    public static synchronized void OnTcpState(int state, byte[] buf, int len) {
        if (!open) return;
        if (state == Constants.SUCCESSFUL) {
            connected = true;
            for (String s : pending) send(s);
            pending.clear();
        } else if (state == Constants.ON) {
            for (int i = 0; i < len; i++) {
                if (buf[i] != '\n') {
                    line.write(buf[i]);
                    continue;
                }
                String ack = new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
                line.reset();
                engine.relay(ack);
            }
        } else {
            // connect failed or the server closed: the socket object is dropped, Init opens anew
            TLLogger.Log().e(TAG, "transport lost: " + state);
            closeTransport(Constants.SockReq.CLOSE);
        }
    }

    private void relay(String ack) {
        listener.onPocAck(ack);
        long at = System.currentTimeMillis();
        if (Controller.getHandler() != null) Controller.getHandler().post(() -> watch(ack, at));
    }

    // Runs on the main looper after the ack itself: self, members and a talk's start and end (arrival
    // times), which make a history record.
    private void watch(String ack, long at) {
        AudioDeviceApi audio = ctl.getAudioDevice();
        if (ack.startsWith("+POC:8202")) {
            myUid = EmcuUtils.getUint32(EmcuUtils.safeSubString(ack, 9, 17));
            myNick = EmcuUtils.getUcd16(EmcuUtils.safeSubString(ack, 17));
        } else if (ack.startsWith("+POC:81")) {
            uids.put(EmcuUtils.getUcd16(EmcuUtils.safeSubString(ack, 25)),
                    EmcuUtils.getUint32(EmcuUtils.safeSubString(ack, 17, 25)));
        }
        if (!ack.startsWith("+POC:83")) return;
        int cid = EmcuUtils.getUint32(EmcuUtils.safeSubString(ack, 9, 17));
        if (cid > 0) {
            String nick = EmcuUtils.getUcd16(EmcuUtils.safeSubString(ack, 17));
            talkCid = cid;
            selfTalk = ack.startsWith("+POC:8301");
            talkNick = selfTalk ? myNick : nick;
            talkUid = selfTalk ? myUid : uids.getOrDefault(nick, 0);
            talkStart = at;
            if (selfTalk) audio.startRecordSelf();
            else audio.startRecord();
        } else if (talkStart > 0) {
            keepSpeech(selfTalk ? 1 : 0, (int) ((at - talkStart) / 20));
            talkStart = 0;
            if (selfTalk) audio.stopRecordSelf(talkCid, talkUid, talkNick);
            else audio.stopRecord(talkCid, talkUid, talkNick, 0);
        }
    }

    // frames of one mode, header FT<<3|Q<<2; no encoder is served, so each payload is zeros after its header byte
    private static synchronized void keepSpeech(int w, int frames) {
        int size = AMR_SIZES[FT] + 1;
        byte[] b = new byte[frames * size];
        for (int i = 0; i < b.length; i += size) b[i] = (byte) (FT << 3 | 1 << 2);
        lastSpeech[w] = b;
        lastFrames[w] = frames;
    }

    public static synchronized int GetLSSize(int w) {
        return lastSpeech[w].length;
    }

    public static synchronized int GetLSData(int w, byte[] buf, int len) {
        System.arraycopy(lastSpeech[w], 0, buf, 0, Math.min(len, lastSpeech[w].length));
        return lastFrames[w];
    }

    public static int amr_format2len(byte header) {
        return AMR_SIZES[(header >> 3) & 0xf];
    }

    public static void FlushPocAck() {
    }

    public static void OnUdpState(int state, byte[] buf, int len) {
    }

    public static void ReportNetiState(int state) {
    }

    public static void ReportAppState(int state) {
    }

    public static void ReportTtsState(int state, byte[] data, int len) {
    }

    public static void LoadSimCard(int op, int slot, byte[] data, int len) {
    }

    public static void RtcTimeout(int ms) {
    }
}
