package testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evnelix.api.EvneLixManager;
import com.evnelix.api.ITLCallback;
import com.evnelix.api.net.bean.UserBean;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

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

    /** Idles the main looper, where the app's callbacks arrive, until cond holds (10 s at most). */
    public static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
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
}
