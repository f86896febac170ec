/*
 * Runs one team through its whole life over HTTP. An owner creates it and gets a join code. A
 * guest joins and is removed after a rename. The guest then rejoins and quits, and the owner
 * deletes the team. Calls take tokens explicitly, but login is called again before each actor's
 * turn, because the token header from the last login decides who the server sees. Failing steps
 * are checked through the error code each Reply returns.
 */
package com.evnelix.api;

import static org.junit.Assert.assertEquals;

import com.cymero.sdk.entity.Channel;
import com.evnelix.api.net.bean.ChannelPwdBean;
import com.evnelix.api.net.bean.UserBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Backend;
import testing.Backend.Reply;

/** Channel jobs over HTTP through EvneLixManager; the token header of the last login names the user. */
@RunWith(RobolectricTestRunner.class)
public class ChannelHttpTest {
    private final EvneLixManager m = EvneLixManager.getInstance();

    /**
     * Every account here shares one password, and logging in again makes this user the one the
     * header names.
     */
    private UserBean login(String phone) {
        Reply<UserBean> r = new Reply<>();
        m.loginByPhone(phone, "secret88", "tl2k_android", r);
        return r.ok();
    }

    @Test
    public void createJoinRenameRemoveQuitDelete() throws Exception {
        UserBean owner = Backend.signUp("13700000001", "secret88", "Own");
        Reply<ChannelPwdBean> created = new Reply<>();
        m.createChannel(owner.getToken(), "Team1", created);
        String cid = String.valueOf(created.ok().getCid());
        Reply<String> code = new Reply<>();
        // The join code of the new team, used by the guest below.
        m.getChannelPassword(owner.getToken(), cid, 3600, code);
        String joinCode = code.ok();

        UserBean guest = Backend.signUp("13700000002", "secret88", "Gus");
        Reply<Channel> unknown = new Reply<>();
        m.joinChannel(guest.getToken(), "000000", unknown);
        // A code no team uses fails.
        assertEquals(1005, unknown.failed());
        Reply<Channel> joined = new Reply<>();
        m.joinChannel(guest.getToken(), joinCode, joined);
        assertEquals(cid, String.valueOf(joined.ok().cid));

        // The owner logs in again so the header names the owner for the rename and the removal.
        owner = login("13700000001");
        Reply<ChannelPwdBean> renamed = new Reply<>();
        m.updateChannelName(owner.getToken(), cid, "Team2", renamed);
        assertEquals("Team2", renamed.ok().getName());
        Reply<String> removed = new Reply<>();
        m.delChannelMembers(owner.getToken(), cid, new String[] {guest.getTlUid()}, removed);
        removed.ok();

        guest = login("13700000002");
        Reply<String> notMember = new Reply<>();
        m.quitChannel(guest.getToken(), cid, notMember);
        // Once removed, the guest cannot quit a team it is no longer in.
        assertEquals(1007, notMember.failed());
        Reply<Channel> rejoined = new Reply<>();
        m.joinChannel(guest.getToken(), joinCode, rejoined);
        rejoined.ok();
        Reply<String> quit = new Reply<>();
        m.quitChannel(guest.getToken(), cid, quit);
        quit.ok();

        owner = login("13700000001");
        Reply<String> deleted = new Reply<>();
        m.delChannel(owner.getToken(), cid, deleted);
        deleted.ok();
        Reply<Channel> gone = new Reply<>();
        m.joinChannel(owner.getToken(), joinCode, gone);
        // After deletion the join code fails with the same code as an unknown one.
        assertEquals(1005, gone.failed());
    }
}
