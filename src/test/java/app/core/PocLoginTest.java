package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evnelix.api.EvneLixManager;
import com.evnelix.api.net.HeaderUtils;
import com.evnelix.api.net.bean.UserBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Backend;
import testing.Backend.Peer;

/** The engine starts with the app; PoC login, refusal, kick-out and logout as TalkManager sees them. */
@RunWith(RobolectricTestRunner.class)
public class PocLoginTest {

    @Test
    public void engineStartsThenLogsInAfterHttpLogin() throws Exception {
        Backend.startApp(); // events 6 and 0 on the first start
        UserBean u = Backend.signIn("13900000101", "Ann");
        assertEquals(u.getTlAccount(), UserProfile.getInstance().getUserName());
    }

    @Test
    public void autoLogsInFromStoredCredentials() throws Exception {
        UserBean u = Backend.signUp("13900000104", "secret88", "Dan"); // its token stays with the app
        UserProfile.getInstance().setCredentials(u.getTlAccount(), u.getToken(), "TL2000");
        Backend.startApp();
        Backend.events.clear();
        TalkManager.getInstance().autoLogin(); // what the main screen does on event 6
        Backend.awaitEvent(3);
        assertEquals(u.getTlAccount(), UserProfile.getInstance().getUserName());
    }

    @Test
    public void autoLoginRunsAgainAfterAFailedProfileFetch() throws Exception {
        UserBean u = Backend.signUp("13900000106", "secret88", "Fay");
        Backend.startApp();
        HeaderUtils.addHeader("token", "expired"); // the profile fetch fails once
        Backend.events.clear();
        TalkManager.getInstance().autoLogin();
        Backend.awaitEvent(36);
        HeaderUtils.addHeader("token", u.getToken());
        TalkManager.getInstance().autoLogin(); // tried again, e.g. when the main screen opens again
        Backend.awaitEvent(3);
    }

    @Test
    public void refusedLoginIsShown() throws Exception {
        Backend.startApp();
        UserBean u = Backend.signUp("13900000105", "secret88", "Eve");
        refused("tl1", u.getToken()); // no such account
        refused(u.getTlAccount(), "888888"); // a password that is not the user's token
    }

    private static void refused(String account, String pwd) {
        Backend.events.clear();
        TalkManager.getInstance().login(account, pwd);
        Backend.awaitEvent(4);
        Backend.awaitEvent(0); // the engine starts again, ready for the next login
        assertFalse(Backend.events.contains(3));
    }

    @Test
    public void kickedWhenLoggedInElsewhere() throws Exception {
        Backend.startApp();
        UserBean u = Backend.signIn("13900000102", "Bob");
        try (Peer elsewhere = new Peer(u.getTlAccount(), u.getToken())) {
            Backend.awaitEvent(43);
            Backend.awaitEvent(0);
        }
    }

    @Test
    public void logsOutAndLogsInAgain() throws Exception {
        Backend.startApp();
        UserBean u = Backend.signIn("13900000103", "Cat");
        Backend.events.clear();
        TalkManager.getInstance().logout(); // the token is revoked with it
        Backend.awaitEvent(0);
        Backend.Reply<UserBean> again = new Backend.Reply<>();
        EvneLixManager.getInstance().loginByPhone(u.getPhone(), "secret88", "tl2k_android", again);
        TalkManager.getInstance().login(u.getTlAccount(), again.ok().getToken());
        Backend.awaitEvent(3);
    }
}
