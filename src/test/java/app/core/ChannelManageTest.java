/*
 * Robolectric tests that drive channel rename, owner lookup, member removal, quitting and deleting
 * through TalkManager against the testing Backend. Each test makes its own channel through create,
 * so the tests do not share a channel. Callback results land in one-element arrays, which
 * Backend.await polls until they are filled, because the callbacks do not return before the call
 * does.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cymero.sdk.entity.Channel;
import com.evnelix.api.net.bean.UserBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import testing.Backend;
import testing.Backend.Peer;

/** Ann (the app) manages her channels through TalkManager's calls and callbacks. */
@RunWith(RobolectricTestRunner.class)
public class ChannelManageTest {
    private static final TalkManager tm = TalkManager.getInstance();
    private static UserBean ann, bob;

    private static Channel create(String name) throws Exception {
        // ann is static, so the app start and both accounts are set up once, by whichever test
        // runs first, and then reused by the rest.
        if (ann == null) {
            Backend.startApp();
            bob = Backend.signUp("13900000302", "secret88", "Bob");
            ann = Backend.signIn("13900000301", "Ann");
        }
        return Backend.newChannel(name);
    }

    private static Channel find(String name) {
        // Scans TalkManager's current list, casting each raw element, and null means the name has
        // not shown up yet.
        for (Object c : tm.getChannels()) if (((Channel) c).name.equals(name)) return (Channel) c;
        return null;
    }

    @Test
    public void renamesChannel() throws Exception {
        Channel c = create("Old");
        String[] got = new String[1];
        tm.renameChannelWithCallback((ok, name) -> got[0] = ok + " " + name, "New", c.cid);
        Backend.await(() -> got[0] != null);
        assertEquals("true New", got[0]);
        // The list can update after the callback has fired, so the new name is awaited rather than
        // asserted at once, and its cid is matched to make sure it is the same channel.
        Backend.await(() -> find("New") != null && find("New").cid == c.cid);
    }

    @Test
    public void queriesOwner() throws Exception {
        Channel c = create("Mine");
        String[] got = new String[1];
        tm.queryChannelOwner((ok, cid, uid, nick) -> got[0] = ok + " " + cid + " " + uid + " " + nick, c.cid);
        Backend.await(() -> got[0] != null);
        assertEquals("true " + c.cid + " " + UserProfile.getInstance().getUserId() + " Ann", got[0]);
    }

    @Test
    public void removesMember() throws Exception {
        Channel c = create("Crew");
        try (Peer b = new Peer(bob.getTlAccount(), bob.getToken())) {
            b.join(c.cid);
            // Bob's own client must see his join accepted before Ann removes him.
            b.expect("+POC:8A00[__management__;channel;join_ok");
            Boolean[] ok = new Boolean[1];
            tm.removeMembers((done, msg) -> ok[0] = done, c.cid, Collections.singletonList(bob.getTlUid()));
            Backend.await(() -> ok[0] != null);
            assertTrue(ok[0]);
            // After the removal, Bob's client sends this command and its full reply is checked.
            b.send("AT+POC=0d0000");
            assertEquals("+POC:0D0000000000", b.expect("+POC:0D"));
        }
    }

    @Test
    public void quitsChannel() throws Exception {
        Channel c = create("Gone");
        // Cleared first so that awaitEvent waits for event 37 from this quit and not for one left
        // over from an earlier test.
        Backend.events.clear();
        tm.quitChannelById(c.cid);
        Backend.awaitEvent(37);
        Backend.await(() -> !tm.containsChannel(c.cid)); // a list asked for earlier may still arrive
    }

    @Test
    public void deletesChannel() throws Exception {
        Channel c = create("Dead");
        Backend.events.clear();
        tm.deleteChannelById(c.cid);
        Backend.awaitEvent(31);
        Backend.await(() -> !tm.containsChannel(c.cid));
    }
}
