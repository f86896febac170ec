// Stand-in for the app's backend (HTTP API and PoC server), for tests and the start command.
// This is the PoC half: UTF-8 text lines over TCP, "AT+POC=..." in, "+POC:..." out, one
// connection per engine start. Every command runs under the StandInServer's lock.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Chan;
import standin.StandInServer.User;

class PocServer {
    static final int TYPE = 1; // channel type sent in +POC:80/86 (2 would be a dialog)
    static final String SELF_TALK = "\u672c\u673a\u6b63\u5728\u8bb2\u8bdd"; // 本机正在讲话
    static final String MGMT = "__management__";

    class Session extends Thread {
        final Socket sock;
        int uid, cid; // 0 = not logged in / in no channel

        Session(Socket sock) {
            this.sock = sock;
            setDaemon(true);
        }

        void send(String line) {
            try {
                OutputStream out = sock.getOutputStream();
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                sock.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            synchronized (s) {
                send("+POC:RDY");
            }
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    synchronized (s) {
                        try {
                            command(this, line.trim());
                        } catch (RuntimeException e) {
                            System.out.println("PoC: bad command " + line + ": " + e);
                        }
                    }
                }
            } catch (IOException ignored) {
            } finally {
                synchronized (s) {
                    offline(this);
                }
                close();
            }
        }
    }

    final StandInServer s;
    final Map<Integer, Session> online = new HashMap<>();
    private ServerSocket server;

    PocServer(StandInServer s) {
        this.s = s;
    }

    void start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try {
                while (true) new Session(server.accept()).start();
            } catch (IOException ignored) {
            }
        }, "poc-accept");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    // ---- commands ----

    void command(Session se, String line) {
        if (!line.startsWith("AT+POC=")) return;
        String c = line.substring(7);
        if (c.startsWith("REPORT_GPS:")) {
            if (se.uid != 0) s.gps.put(s.users.get(se.uid).tlAccount, c.substring(11));
            return;
        }
        if (c.length() < 6) return;
        String op = c.substring(0, 2).toLowerCase();
        if (op.equals("01")) {
            login(se, unhex(c.substring(6)));
            return;
        }
        if (se.uid == 0) return;
        User u = s.users.get(se.uid);
        switch (op) {
            case "19": // power off
                offline(se);
                break;
            case "0d":
                channelList(se);
                break;
            case "09":
                long id = c.length() >= 14 ? Long.parseLong(c.substring(6, 14), 16) : -1;
                if (id <= 0 || id >= 0x80000000L) leave(se);
                else enter(se, (int) id);
                break;
            case "0e":
                members(se);
                break;
            case "0b":
                talk(se, u);
                break;
            case "0c":
                Chan ch = s.chans.get(se.cid);
                if (ch != null && ch.talker == se.uid) release(ch);
                break;
            case "14":
                manage(se, u, c);
                break;
            default: // open, tones, keys, friends ...: nothing to answer
                break;
        }
    }

    void login(Session se, String params) {
        Map<String, String> kv = new HashMap<>();
        for (String f : params.split(";")) {
            int i = f.indexOf('=');
            if (i > 0) kv.put(f.substring(0, i), f.substring(i + 1));
        }
        offline(se);
        User u = s.byAccount(String.valueOf(kv.get("id")));
        if (u == null || !Integer.valueOf(u.uid).equals(s.tokens.get(kv.get("pwd")))) {
            se.send("+POC:8208fffffff9"); // -7: bad account or token
            return;
        }
        Session old = online.get(u.uid);
        if (old != null) {
            old.send("+POC:8208fffffffa"); // -6: kicked
            offline(old);
        }
        se.uid = u.uid;
        online.put(u.uid, se);
        se.send("+POC:8202" + hex(u.uid, 8) + ucs(u.nick));
        pushCount(u.uid);
        for (Chan c : s.chansOf(u.uid)) pushPresence(c);
    }

    // Logged out on this connection: talk released, channel left, presence pushed.
    void offline(Session se) {
        if (se.uid == 0) return;
        int uid = se.uid;
        if (online.get(uid) == se) online.remove(uid);
        leaveQuietly(se);
        se.uid = 0;
        for (Chan c : s.chansOf(uid)) pushPresence(c);
    }

    void channelList(Session se) {
        List<Chan> list = s.chansOf(se.uid);
        se.send("+POC:0D000000" + hex(list.size(), 4));
        for (Chan c : list) {
            se.send("+POC:80" + hex(TYPE, 2) + "0000" + hex(c.name.length(), 4) + hex(c.cid, 8) + "0000"
                    + hex(c.members.size(), 4) + hex(presence(c), 4) + ucs(c.name));
        }
    }

    void enter(Session se, int cid) {
        Chan c = s.chans.get(cid);
        if (c == null || !c.members.contains(se.uid)) {
            se.send("+POC:9801" + hex(cid, 8)); // failure ack, only logged by the app
            return;
        }
        if (se.cid != cid) {
            Chan old = s.chans.get(se.cid);
            leaveQuietly(se);
            if (old != null) pushPresence(old);
        }
        se.cid = cid;
        se.send("+POC:86" + hex(TYPE, 2) + hex(cid, 8) + ucs(c.name));
        pushPresence(c);
    }

    void leave(Session se) {
        Chan old = s.chans.get(se.cid);
        leaveQuietly(se);
        se.send("+POC:8600ffffffff");
        if (old != null) pushPresence(old);
    }

    void leaveQuietly(Session se) {
        Chan c = s.chans.get(se.cid);
        if (c != null && c.talker == se.uid) release(c);
        se.cid = 0;
    }

    // The app appends itself, so only the other members are listed.
    void members(Session se) {
        Chan c = s.chans.get(se.cid);
        List<Integer> others = new ArrayList<>();
        if (c != null) for (int m : c.members) if (m != se.uid) others.add(m);
        se.send("+POC:0E000000" + hex(others.size(), 4));
        for (int i = 0; i < others.size(); i++) {
            int m = others.get(i);
            int ss = (online(m) ? 2 : 0) | (inChannel(m, c.cid) ? 1 : 0);
            se.send("+POC:81" + hex(ss, 2) + "0000" + hex(i, 4) + hex(m, 8) + ucs(s.users.get(m).nick));
        }
    }

    void talk(Session se, User u) {
        Chan c = s.chans.get(se.cid);
        if (c == null || (c.talker != 0 && c.talker != u.uid)) {
            se.send("+POC:0B01"); // refused; the app ignores +POC:0B
            return;
        }
        c.talker = u.uid;
        se.send("+POC:8301" + hex(c.cid, 8) + ucs(SELF_TALK));
        for (Session o : inside(c)) if (o != se) o.send("+POC:8300" + hex(c.cid, 8) + ucs(u.nick));
    }

    void release(Chan c) {
        c.talker = 0;
        for (Session o : inside(c)) o.send("+POC:8300ffffffff");
    }

    // AT+POC=14000000000000[__management__;channel|user;<action>;...]
    void manage(Session se, User u, String c) {
        int a = c.indexOf('['), b = c.lastIndexOf(']');
        if (a < 0 || b < a) return;
        String[] f = c.substring(a + 1, b).split(";", -1);
        if (f.length < 3 || !f[0].equals(MGMT)) return;
        String act = f[2], arg = f.length > 3 ? f[3] : "";
        String reply;
        try {
            reply = act + "_ok;" + manage(u, f[1], act, f);
        } catch (StandInServer.Fail e) {
            boolean noId = act.equals("join") || act.equals("create") || act.equals("delete");
            reply = act + "_failed;" + (noId ? "" : arg + ";") + e.getMessage();
        }
        if (reply.endsWith(";")) reply = reply.substring(0, reply.length() - 1);
        se.send("+POC:8A00[" + MGMT + ";" + f[1] + ";" + reply + "]");
    }

    // The fields after "<action>_ok;".
    String manage(User u, String kind, String act, String[] f) {
        String arg = f.length > 3 ? f[3] : "";
        if (kind.equals("user")) {
            if (act.equals("dismiss_ai_agent")) return "";
            throw new StandInServer.Fail(400, "unsupported");
        }
        if (!kind.equals("channel")) throw new StandInServer.Fail(400, "unsupported");
        switch (act) {
            case "create": {
                Chan c = s.createChan(u, arg);
                return c.cid + ";" + s.newCode(c, 3600).code;
            }
            case "join":
                return String.valueOf(s.joinByCode(u, arg).cid);
            case "delete":
                s.deleteChan(u, s.memberChan(u, arg));
                return arg;
            case "change_name": {
                Chan c = s.memberChan(u, arg);
                s.rename(u, c, f.length > 4 ? f[4] : null);
                return c.cid + ";" + c.name;
            }
            case "change_password": {
                Chan c = s.memberChan(u, arg);
                s.ownerOnly(u, c);
                s.codes.values().removeIf(k -> k.cid == c.cid); // old codes stop working
                return c.cid + ";" + s.newCode(c, 3600).code;
            }
            case "query_owner": {
                Chan c;
                try {
                    c = s.chans.get(Integer.parseInt(arg));
                } catch (NumberFormatException e) {
                    c = null;
                }
                if (c == null) throw new StandInServer.Fail(1007, "no such channel");
                return c.cid + ";" + c.owner + ";" + s.users.get(c.owner).nick;
            }
            case "query_password": {
                Chan c = s.memberChan(u, arg);
                StandInServer.Code k = s.validCode(c);
                return c.cid + ";" + (k != null ? k : s.newCode(c, 3600)).code;
            }
            case "remove_member": {
                Chan c = s.memberChan(u, arg);
                List<String> uids = new ArrayList<>();
                for (int i = 4; i < f.length; i++) if (!f[i].isEmpty()) uids.add(f[i]);
                s.removeMembers(u, c, uids);
                return String.valueOf(c.cid);
            }
            default:
                throw new StandInServer.Fail(400, "unsupported");
        }
    }

    // ---- pushes and queries used by both halves ----

    void send(int uid, String line) {
        Session se = online.get(uid);
        if (se != null) se.send(line);
    }

    void pushCount(int uid) {
        send(uid, "+POC:8500" + hex(s.chansOf(uid).size(), 4));
    }

    void pushPresence(Chan c) {
        String line = "+POC:8501" + hex(c.cid, 8) + hex(c.members.size(), 4) + hex(presence(c), 4);
        for (int m : c.members) send(m, line);
    }

    // A member taken out of a channel leaves its session there.
    void leaveIfIn(int uid, Chan c) {
        Session se = online.get(uid);
        if (se == null || se.cid != c.cid) return;
        leaveQuietly(se);
        se.send("+POC:8600ffffffff");
    }

    void dropUser(int uid) {
        Session se = online.get(uid);
        if (se != null) offline(se);
    }

    boolean online(int uid) {
        return online.containsKey(uid);
    }

    boolean inChannel(int uid, int cid) {
        Session se = online.get(uid);
        return se != null && se.cid == cid;
    }

    int presence(Chan c) {
        int n = 0;
        for (int m : c.members) if (online(m)) n++;
        return n;
    }

    List<Session> inside(Chan c) {
        List<Session> list = new ArrayList<>();
        for (Session se : online.values()) if (se.cid == c.cid) list.add(se);
        return list;
    }

    // ---- encodings ----

    static String hex(int v, int digits) {
        String h = Integer.toHexString(v);
        return "0".repeat(Math.max(0, digits - h.length())) + h;
    }

    // UTF-16LE hex, 4 digits per code unit, low byte first: "Ch1" -> 430068003100.
    static String ucs(String text) {
        StringBuilder b = new StringBuilder();
        for (char ch : String.valueOf(text).toCharArray()) b.append(hex(ch & 0xff, 2)).append(hex(ch >> 8, 2));
        return b.toString();
    }

    static String unhex(String h) {
        byte[] b = new byte[h.length() / 2];
        try {
            for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        } catch (NumberFormatException e) {
            return "";
        }
        return new String(b, StandardCharsets.UTF_8);
    }
}
