// Stand-in for the app's backend (HTTP API and PoC server), for tests and the start command.
// All state lives in memory; both halves read and change it under this object's lock.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    static class User {
        int uid;
        String phone, password, nick, avatar = "", tlAccount;
    }

    static class Chan {
        int cid, owner, talker;
        String name;
        final Set<Integer> members = new LinkedHashSet<>();
    }

    static class Code {
        String code;
        int cid;
        long expires;
    }

    // A broken rule: HTTP 200 with this code and message (401 becomes the HTTP status, -404 a bare 404).
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static class Part {
        String filename;
        byte[] data;
    }

    final Map<Integer, User> users = new HashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>(); // type + ":" + phone -> code
    final Map<String, String> lastSms = new HashMap<>();
    final Map<Integer, Chan> chans = new TreeMap<>();
    final Map<String, Code> codes = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>(); // served path -> bytes
    final Map<String, String> gps = new HashMap<>();
    byte[] logData;
    Map<String, String> logFields;
    Map<String, Object> release;
    int nextUid = 10001, nextCid = 101, nextFile = 1;

    private final SecureRandom rnd = new SecureRandom();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final int wantHttp, wantPoc;
    private HttpServer http;
    final PocServer poc = new PocServer(this);

    public StandInServer(int httpPort, int pocPort) {
        wantHttp = httpPort;
        wantPoc = pocPort;
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        s.start();
        System.out.println("HTTP listening on http://127.0.0.1:" + s.httpPort() + "/api/client");
        System.out.println("PoC listening on 127.0.0.1:" + s.pocPort());
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wantHttp), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        poc.start(wantPoc);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int pocPort() {
        return poc.port();
    }

    // ---- test-facing accessors ----

    public synchronized String lastSmsCode(String phone) {
        return lastSms.get(phone);
    }

    public synchronized String lastGps(String tlAccount) {
        return gps.get(tlAccount);
    }

    public synchronized byte[] lastLogUpload() {
        return logData;
    }

    public synchronized Map<String, String> lastLogFields() {
        return logFields;
    }

    public synchronized void publishRelease(int buildNumber, String version, String notes, byte[] apk) {
        String path = "/download/tl2k_" + buildNumber + ".apk";
        files.put(path, apk);
        release = new LinkedHashMap<>();
        release.put("app", "tl2k");
        release.put("apkUrl", base() + path);
        release.put("releaseNotes", notes);
        release.put("buildNumber", buildNumber);
        release.put("version", version);
    }

    // ---- shared state operations (caller holds the lock) ----

    String base() {
        return "http://127.0.0.1:" + httpPort();
    }

    User byAccount(String tlAccount) {
        for (User u : users.values()) if (u.tlAccount.equals(tlAccount)) return u;
        return null;
    }

    User byPhone(String phone) {
        for (User u : users.values()) if (u.phone.equals(phone)) return u;
        return null;
    }

    List<Chan> chansOf(int uid) {
        List<Chan> list = new ArrayList<>();
        for (Chan c : chans.values()) if (c.members.contains(uid)) list.add(c);
        return list;
    }

    String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(rnd.nextInt(10));
        return b.toString();
    }

    // A member's channel by its decimal id.
    Chan memberChan(User u, String cid) {
        Chan c;
        try {
            c = chans.get(Integer.parseInt(cid));
        } catch (NumberFormatException e) {
            throw new Fail(400, "bad cid");
        }
        if (c == null || !c.members.contains(u.uid)) throw new Fail(1007, "no such channel");
        return c;
    }

    void ownerOnly(User u, Chan c) {
        if (c.owner != u.uid) throw new Fail(1008, "not the channel owner");
    }

    // A new join code for the channel, valid for secs seconds; older codes keep their own expiry.
    Code newCode(Chan c, long secs) {
        Code k = new Code();
        do k.code = digits(6); while (codes.containsKey(k.code));
        k.cid = c.cid;
        k.expires = System.currentTimeMillis() + secs * 1000;
        codes.put(k.code, k);
        return k;
    }

    Code validCode(Chan c) {
        Code best = null;
        for (Code k : codes.values()) {
            if (k.cid == c.cid && k.expires > System.currentTimeMillis() && (best == null || k.expires > best.expires)) best = k;
        }
        return best;
    }

    // Every online user who is or was a member re-reads its list; members see the new counts.
    void changed(Chan c, Collection<Integer> former) {
        Set<Integer> all = new LinkedHashSet<>(c.members);
        all.addAll(former);
        for (int uid : all) poc.pushCount(uid);
        poc.pushPresence(c);
    }

    Chan createChan(User u, String name) {
        if (name == null || name.isEmpty()) throw new Fail(400, "missing name");
        Chan c = new Chan();
        c.cid = nextCid++;
        c.name = name;
        c.owner = u.uid;
        c.members.add(u.uid);
        chans.put(c.cid, c);
        changed(c, List.of());
        return c;
    }

    Chan joinByCode(User u, String code) {
        Code k = code == null ? null : codes.get(code);
        if (k == null) throw new Fail(1005, "unknown join code");
        if (k.expires <= System.currentTimeMillis()) throw new Fail(1006, "join code expired");
        Chan c = chans.get(k.cid);
        if (c.members.add(u.uid)) changed(c, List.of());
        return c;
    }

    // The last member to quit removes the channel; an owner who quits passes it on.
    void quit(User u, Chan c) {
        c.members.remove(u.uid);
        poc.leaveIfIn(u.uid, c);
        if (c.members.isEmpty()) drop(c);
        else if (c.owner == u.uid) c.owner = c.members.iterator().next();
        changed(c, List.of(u.uid));
    }

    void deleteChan(User u, Chan c) {
        ownerOnly(u, c);
        for (int m : c.members) poc.send(m, "+POC:8A00[" + PocServer.MGMT + ";channel;pub_msg;" + c.cid + ";chan_deleted]");
        List<Integer> was = new ArrayList<>(c.members);
        c.members.clear();
        for (int m : was) poc.leaveIfIn(m, c);
        drop(c);
        changed(c, was);
    }

    void drop(Chan c) {
        chans.remove(c.cid);
        codes.values().removeIf(k -> k.cid == c.cid);
    }

    void rename(User u, Chan c, String name) {
        ownerOnly(u, c);
        if (name == null || name.isEmpty()) throw new Fail(400, "missing name");
        c.name = name;
        changed(c, List.of());
    }

    void removeMembers(User u, Chan c, List<String> uids) {
        ownerOnly(u, c);
        List<Integer> gone = new ArrayList<>();
        for (String s : uids) {
            int m;
            try {
                m = Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                throw new Fail(400, "bad uid " + s);
            }
            if (m != c.owner && c.members.remove(m)) gone.add(m);
        }
        if (gone.isEmpty()) throw new Fail(1009, "no such member");
        for (int m : gone) poc.leaveIfIn(m, c);
        changed(c, gone);
    }

    // ---- HTTP half ----

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
        try {
            if (path.startsWith("/avatars/") || path.startsWith("/download/")) {
                byte[] data;
                synchronized (this) {
                    data = files.get(path);
                }
                if (data == null) send(ex, 404, new byte[0], "text/plain");
                else send(ex, 200, data, mime(path));
                return;
            }
            if (!path.startsWith("/api/client/")) throw new Fail(-404, "not found");
            Map<String, String> p = new HashMap<>();
            Map<String, Part> parts = new HashMap<>();
            JsonObject json = readRequest(ex, p, parts);
            Object result;
            synchronized (this) {
                result = route(path.substring(12).replaceAll("/+$", ""), ex, p, parts, json);
            }
            reply(ex, 200, 200, "ok", result);
        } catch (Fail f) {
            if (f.code == 401) reply(ex, 401, 401, f.getMessage(), null);
            else if (f.code == -404) send(ex, 404, new byte[0], "text/plain");
            else reply(ex, 200, f.code, f.getMessage(), null);
        } catch (RuntimeException e) {
            reply(ex, 500, 500, String.valueOf(e), null);
        }
    }

    Object route(String name, HttpExchange ex, Map<String, String> p, Map<String, Part> parts, JsonObject json) {
        String token = ex.getRequestHeaders().getFirst("token");
        switch (name) {
            case "login": {
                User u = byPhone(need(p, "phone"));
                if (u == null || !u.password.equals(need(p, "password"))) throw new Fail(1001, "wrong phone or password");
                return userBean(u, newToken(u));
            }
            case "register": {
                String phone = need(p, "phone"), password = need(p, "password");
                if (byPhone(phone) != null) throw new Fail(1003, "phone already registered");
                useSms("1", phone, p.get("smsCode"));
                User u = new User();
                u.uid = nextUid++;
                u.phone = phone;
                u.password = password;
                u.nick = p.getOrDefault("nickName", phone);
                if (p.get("avatar") != null) u.avatar = p.get("avatar");
                u.tlAccount = "tl" + u.uid;
                users.put(u.uid, u);
                return userBean(u, newToken(u));
            }
            case "sendsms": {
                String phone = need(p, "phone"), type = need(p, "type");
                if (type.equals("1") && byPhone(phone) != null) throw new Fail(1003, "phone already registered");
                if (type.equals("2") && byPhone(phone) == null) throw new Fail(1004, "phone not registered");
                if (!type.equals("1") && !type.equals("2")) throw new Fail(400, "bad type");
                String code = digits(6);
                smsCodes.put(type + ":" + phone, code);
                lastSms.put(phone, code);
                System.out.println("SMS to " + phone + ": code " + code);
                return "sent";
            }
            case "resetpassword": {
                User u = byPhone(need(p, "phone"));
                if (u == null) throw new Fail(1004, "phone not registered");
                String password = need(p, "password");
                useSms("2", u.phone, p.get("smsCode"));
                u.password = password;
                return "ok";
            }
            case "changepassword": {
                User u = me(token);
                if (!u.password.equals(p.get("oldPassword"))) throw new Fail(1010, "wrong old password");
                u.password = need(p, "newPassword");
                return "ok";
            }
            case "getprofile":
                return userBean(me(token), token);
            case "uploadavatar": {
                Part f = parts.get("file");
                if (f == null || f.filename == null) throw new Fail(400, "missing file");
                String ext = f.filename.contains(".") ? f.filename.substring(f.filename.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
                if (!ext.matches("[a-z0-9]{1,5}")) ext = "jpg";
                String path = "/avatars/" + (nextFile++) + "." + ext;
                files.put(path, f.data);
                return Map.of("filePath", base() + path);
            }
            case "updateaccountattr": {
                User u = me(token);
                if (!"avatar".equals(p.get("attr"))) throw new Fail(1011, "unsupported attr");
                u.avatar = need(p, "value");
                return u.avatar;
            }
            case "delaccount": {
                User u = me(token);
                for (Chan c : chansOf(u.uid)) quit(u, c);
                poc.dropUser(u.uid);
                users.remove(u.uid);
                tokens.values().removeIf(v -> v == u.uid);
                return "ok";
            }
            case "logout":
                me(token);
                tokens.remove(token);
                return "ok";
            case "createchannel": {
                Chan c = createChan(me(token), p.get("name"));
                return pwdBean(c, newCode(c, 3600));
            }
            case "joinchannel": {
                User u = me(token);
                String code = p.get("password");
                return chanBean(joinByCode(u, code), codes.get(code));
            }
            case "quitchannel": {
                User u = me(token);
                quit(u, memberChan(u, need(p, "cid")));
                return "ok";
            }
            case "delchannel": {
                User u = me(token);
                deleteChan(u, memberChan(u, need(p, "cid")));
                return "ok";
            }
            case "delchannelmembers": {
                User u = me(token);
                Chan c = memberChan(u, need(p, "cid"));
                List<String> uids = new ArrayList<>();
                JsonElement a = json == null ? null : json.get("uids");
                if (a != null && a.isJsonArray()) for (JsonElement e : a.getAsJsonArray()) uids.add(e.getAsString());
                removeMembers(u, c, uids);
                return "ok";
            }
            case "updatechannelname": {
                User u = me(token);
                Chan c = memberChan(u, need(p, "cid"));
                rename(u, c, p.get("newName"));
                return pwdBean(c, validCode(c));
            }
            case "getchannelpassword": {
                User u = me(token);
                Chan c = memberChan(u, need(p, "cid"));
                try {
                    return newCode(c, Long.parseLong(need(p, "ts"))).code;
                } catch (NumberFormatException e) {
                    throw new Fail(400, "bad ts");
                }
            }
            case "getlatestversion": {
                if (release != null) return release;
                // Nothing published: build 0 is never newer than the app.
                Map<String, Object> none = new LinkedHashMap<>();
                none.put("apkUrl", "");
                none.put("releaseNotes", "");
                none.put("buildNumber", 0);
                none.put("version", "");
                return none;
            }
            case "applog": {
                Part f = parts.get("Log");
                if (f == null) throw new Fail(400, "missing Log");
                logData = f.data;
                logFields = p;
                return "ok";
            }
            default:
                throw new Fail(-404, "not found");
        }
    }

    User me(String token) {
        Integer uid = token == null ? null : tokens.get(token);
        User u = uid == null ? null : users.get(uid);
        if (u == null) throw new Fail(401, "Unauthorized");
        return u;
    }

    String newToken(User u) {
        byte[] b = new byte[16];
        rnd.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) t.append(String.format("%02x", x));
        tokens.put(t.toString(), u.uid);
        return t.toString();
    }

    void useSms(String type, String phone, String code) {
        String want = smsCodes.get(type + ":" + phone);
        if (want == null || !want.equals(code)) throw new Fail(1002, "wrong sms code");
        smsCodes.remove(type + ":" + phone);
    }

    static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.isEmpty()) throw new Fail(400, "missing " + key);
        return v;
    }

    Map<String, Object> userBean(User u, String token) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("avatar", u.avatar);
        m.put("nickName", u.nick);
        m.put("phone", u.phone);
        m.put("tlAccount", u.tlAccount);
        m.put("tlAvatar", u.avatar);
        m.put("tlNickName", u.nick);
        m.put("tlUid", String.valueOf(u.uid));
        m.put("token", token);
        return m;
    }

    Map<String, Object> pwdBean(Chan c, Code k) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("cid", c.cid);
        m.put("name", c.name);
        m.put("password", k == null ? "" : k.code);
        m.put("passwordExpiredIn", k == null ? "0" : String.valueOf(Math.max(0, (k.expires - System.currentTimeMillis()) / 1000)));
        return m;
    }

    Map<String, Object> chanBean(Chan c, Code k) {
        Map<String, Object> m = pwdBean(c, k);
        User o = users.get(c.owner);
        m.put("memberCount", c.members.size());
        m.put("owner", o == null ? "" : o.tlAccount);
        m.put("ownerPhone", o == null ? "" : o.phone);
        m.put("type", PocServer.TYPE);
        m.put("status", 0);
        return m;
    }

    // ---- HTTP plumbing ----

    // Fills p with query, JSON string, form and multipart fields; returns the JSON body if any.
    static JsonObject readRequest(HttpExchange ex, Map<String, String> p, Map<String, Part> parts) throws IOException {
        form(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (body.length == 0) return null;
        if (type.startsWith("multipart/")) {
            multipart(body, type, parts);
            for (Map.Entry<String, Part> e : parts.entrySet()) {
                if (e.getValue().filename == null) p.put(e.getKey(), new String(e.getValue().data, StandardCharsets.UTF_8));
            }
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            form(new String(body, StandardCharsets.UTF_8), p);
        } else {
            try {
                JsonObject o = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    if (e.getValue().isJsonPrimitive()) p.put(e.getKey(), e.getValue().getAsString());
                }
                return o;
            } catch (RuntimeException e) {
                throw new Fail(400, "bad json");
            }
        }
        return null;
    }

    // k=v&k=v; values may be raw or percent-encoded ('+' stays '+').
    static void form(String q, Map<String, String> p) {
        if (q == null) return;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return s;
        }
    }

    static void multipart(byte[] body, String type, Map<String, Part> parts) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!bm.find()) throw new Fail(400, "no boundary");
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2; // after the CRLF
            int next = indexOf(body, delim, start);
            int head = indexOf(body, blank, start);
            if (next < 0 || head < 0 || head > next) break;
            String h = new String(body, start, head - start, StandardCharsets.UTF_8);
            Part part = new Part();
            part.filename = attr(h, "filename");
            part.data = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
            String name = attr(h, "name");
            if (name != null) parts.put(name, part);
            pos = next;
        }
    }

    static String attr(String header, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String mime(String path) {
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
        if (path.endsWith(".gif")) return "image/gif";
        if (path.endsWith(".webp")) return "image/webp";
        if (path.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    void reply(HttpExchange ex, int status, int code, String msg, Object result) throws IOException {
        Map<String, Object> env = new LinkedHashMap<>();
        env.put("code", code);
        env.put("message", msg);
        env.put("result", result);
        send(ex, status, gson.toJson(env).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
