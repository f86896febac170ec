package testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.cymero.sdk.Controller;
import com.cymero.sdk.entity.Channel;
import com.evnelix.api.EvneLixManager;
import com.evnelix.api.ITLCallback;
import com.evnelix.api.net.bean.ChannelPwdBean;
import com.evnelix.api.net.bean.UserBean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.core.EventMessage;
import app.core.TalkManager;
import app.core.UserProfile;

import standin.StandInServer;

/**
 * Starts the stand-in server once per test JVM and points the app at it (HttpApi, AppInfo and the
 * engine stand-in read these properties); helpers for the app's asynchronous replies.
 */
public final class Backend {
    private static StandInServer server;

    public static synchronized StandInServer start() throws IOException {
        if (server == null) {
            server = new StandInServer(0, 0);
            server.start();
            String http = "http://127.0.0.1:" + server.httpPort();
            System.setProperty("api.base.url", http);
            System.setProperty("app.server.url", http + "/api/client");
            System.setProperty("tulapi.server", "127.0.0.1:" + server.pocPort());
        }
        return server;
    }

    /**
     * Idles the main looper, where the app's callbacks arrive, until cond holds (10 s at most); its
     * clock runs along, so that work the app posts with a delay runs too.
     */
    public static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** One ITLCallback reply, awaited. */
    public static class Reply<T> implements ITLCallback<T> {
        public T data;
        public int code;
        public String message;
        public int calls;

        public void onSuccess(T data) {
            this.data = data;
            calls++;
        }

        public void onFail(int errCode, String errMsg) {
            code = errCode;
            message = errMsg;
            calls++;
        }

        /** Waits for the reply, checks it came once and succeeded, and returns its data. */
        public T ok() {
            await(() -> calls > 0);
            assertEquals("failed: " + code + " " + message, 0, code);
            assertEquals(1, calls);
            return data;
        }

        /** Waits for the reply, checks it came once and failed, and returns its code. */
        public int failed() {
            await(() -> calls > 0);
            assertNull(data);
            assertEquals(1, calls);
            return code;
        }
    }

    /** Registers phone through the app's own calls (SMS code from the stand-in's gateway); logs in. */
    public static UserBean signUp(String phone, String pwd, String nick) throws IOException {
        StandInServer s = start();
        EvneLixManager m = EvneLixManager.getInstance();
        Reply<String> sms = new Reply<>();
        m.sendSms(phone, 1, sms);
        sms.ok();
        Reply<UserBean> reg = new Reply<>();
        m.register(phone, pwd, null, nick, s.lastSmsCode(phone), reg);
        reg.ok();
        Reply<UserBean> login = new Reply<>();
        m.loginByPhone(phone, pwd, "tl2k_android", login);
        return login.ok();
    }

    /** Another user with a team of their own (over HTTP); returns the team with its join code. */
    public static ChannelPwdBean team(String phone, String nick, String name) throws IOException {
        UserBean owner = signUp(phone, "secret88", nick);
        Reply<ChannelPwdBean> made = new Reply<>();
        EvneLixManager.getInstance().createChannel(owner.getToken(), name, made);
        return made.ok();
    }

    /** The EventBus events the app posted, by what, in order. */
    public static final List<Integer> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onEvent(EventMessage m) {
        events.add(m.what);
    }

    public static void awaitEvent(int what) {
        await(() -> events.contains(what));
    }

    /**
     * The app joins the engine as on a device (TalkManager.init), with the host's part: Robolectric's
     * bindService creates no service, so the Controller is built here and its binder is the one bound.
     */
    public static void startApp() throws IOException {
        if (SUBSCRIBER.started) return;
        SUBSCRIBER.started = true;
        host();
        TalkManager.getInstance().init(RuntimeEnvironment.getApplication(), new Intent());
        awaitEvent(6);
        awaitEvent(0);
    }

    /**
     * Starts the stand-in server and does the host's part (the app's own code binds the engine), with
     * the events recorded; the device's network has internet access, as the screens check.
     */
    public static void host() throws IOException {
        start();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        if (engine == null) engine = Robolectric.buildService(Controller.class).create().get(); // one per process
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Controller.class), engine.onBind(null));
        if (!EventBus.getDefault().isRegistered(SUBSCRIBER)) EventBus.getDefault().register(SUBSCRIBER);
    }

    private static final Backend SUBSCRIBER = new Backend();
    private static Controller engine;
    private boolean started;

    /** Signs up and logs in over HTTP, then to the PoC server as the login screen does; returns the user. */
    public static UserBean signIn(String phone, String nick) throws IOException {
        UserBean u = signUp(phone, "secret88", nick);
        UserProfile.getInstance().updateAccount(u.getPhone(), u.getTlAvatar(), u.getTlNickName(), u.getToken());
        events.clear();
        TalkManager.getInstance().login(u.getTlAccount(), u.getToken());
        awaitEvent(3);
        UserProfile.getInstance().setCredentials(u.getTlAccount(), u.getToken(), "TL2000");
        return u;
    }

    /** Creates a channel through the app; returns it once the server's push has listed it. */
    public static Channel newChannel(String name) {
        TalkManager tm = TalkManager.getInstance();
        tm.createChannelWithCallback(name, null);
        Channel[] c = new Channel[1];
        await(() -> {
            for (Object o : tm.getChannels()) if (((Channel) o).name.equals(name)) c[0] = (Channel) o;
            return c[0] != null;
        });
        return c[0];
    }

    /** Creates a channel through the app and enters it; returns it once it is the session. */
    public static Channel enterNewChannel(String name) {
        Channel c = newChannel(name);
        TalkManager.getInstance().switchSession(c);
        await(() -> TalkManager.getInstance().getSessionId() == c.cid);
        return c;
    }

    /** A second member: a plain TCP client speaking the PoC server's lines, logged in with the user's token. */
    public static class Peer implements AutoCloseable {
        private final Socket sock;
        private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

        public Peer(String tlAccount, String token) throws IOException {
            sock = new Socket("127.0.0.1", start().pocPort());
            Thread t = new Thread(() -> {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
                    for (String l; (l = in.readLine()) != null; ) lines.add(l);
                } catch (IOException ignored) {
                }
            });
            t.setDaemon(true);
            t.start();
            StringBuilder hex = new StringBuilder();
            for (byte b : ("ip=127.0.0.1;id=" + tlAccount + ";pwd=" + token).getBytes(StandardCharsets.UTF_8)) {
                hex.append(String.format("%02x", b));
            }
            send("AT+POC=010000" + hex);
            expect("+POC:8202");
        }

        /** Joins a channel by the join code that the app fetches for it. */
        public void join(int cid) throws IOException {
            String[] code = new String[1];
            TalkManager.getInstance().fetchChannelPasswordWithCallback(cid, (ok, pwd) -> code[0] = pwd);
            await(() -> code[0] != null);
            send("AT+POC=14000000000000[__management__;channel;join;" + code[0] + "]");
        }

        public void send(String line) throws IOException {
            OutputStream out = sock.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /** The next line starting with prefix (earlier ones are skipped). */
        public String expect(String prefix) {
            try {
                for (String l; (l = lines.poll(10, TimeUnit.SECONDS)) != null; ) {
                    if (l.startsWith(prefix)) return l;
                }
            } catch (InterruptedException ignored) {
            }
            throw new AssertionError("no " + prefix);
        }

        public void close() throws IOException {
            sock.close();
        }
    }
}
