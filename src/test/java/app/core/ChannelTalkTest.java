package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

import com.cymero.sdk.entity.Channel;
import com.cymero.sdk.entity.Contact;
import com.cymero.tlDev.HistoryRecord;
import com.evnelix.api.net.bean.UserBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import testing.Backend;
import testing.Backend.Peer;

/** Ann (the app) and Bob (a second client) in one channel: list, enter, members, talk, history, mute. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTalkTest {
    private static final TalkManager tm = TalkManager.getInstance();
    private static UserBean ann, bob;
    private static Peer bobClient;
    private static Channel team;

    private static String cid8() {
        return String.format("%08x", team.cid);
    }

    /** Ann creates "Team" over HTTP, Bob joins it by its code; both enter it. */
    private static void ready() throws Exception {
        if (team != null) return;
        Backend.startApp();
        bob = Backend.signUp("13900000202", "secret88", "Bob");
        ann = Backend.signIn("13900000201", "Ann");
        team = Backend.newChannel("Team"); // +POC:85 -> channel list, event 7
        bobClient = new Peer(bob.getTlAccount(), bob.getToken());
        bobClient.join(team.cid);
        bobClient.send("AT+POC=090000" + cid8());
        bobClient.expect("+POC:86");
        tm.switchSession(team);
        Backend.await(() -> members().size() == 2 && bobMember().isPresent);
    }

    private static List<Contact> members() {
        ArrayList list = tm.getChannelMembers(team.cid);
        return list == null ? new ArrayList<>() : list;
    }

    private static Contact bobMember() {
        for (Contact c : members()) if (c.nick.equals("Bob")) return c;
        return new Contact();
    }

    private static HistoryRecord lastRecord() {
        ArrayList list = tm.getHistoryRecords(team.cid);
        return list == null || list.isEmpty() ? null : (HistoryRecord) list.get(list.size() - 1);
    }

    /** Bob's talk of ms, kept in the history; its playing lasts 5 s. */
    private static HistoryRecord bobsRecord(long ms) throws Exception {
        ready();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        bobTalks(ms);
        Backend.awaitEvent(14);
        return lastRecord();
    }

    /** Bob holds the floor for ms; Ann sees it start (10) and end (35). */
    private static void bobTalks(long ms) throws Exception {
        Backend.events.clear();
        bobClient.send("AT+POC=0b0000");
        Backend.awaitEvent(10);
        assertEquals("Bob", tm.getTalkerName());
        Thread.sleep(ms);
        bobClient.send("AT+POC=0c0000");
        Backend.awaitEvent(35);
    }

    @Test
    public void listsAndEntersChannel() throws Exception {
        ready();
        assertEquals("Team", team.name);
        assertEquals(team.cid, tm.getSessionId());
        assertEquals(team.cid, tm.getCurrentChannel().cid);
        assertEquals(2, tm.getCurrentChannel().memberCount);
    }

    @Test
    public void membersFollowPresence() throws Exception {
        ready();
        assertEquals(ann.getTlNickName(), members().get(1).nick); // self comes last
        Backend.events.clear();
        bobClient.send("AT+POC=090000ffffffff"); // Bob leaves the channel
        Backend.await(() -> !bobMember().isPresent);
        assertTrue(Backend.events.contains(11));
        bobClient.send("AT+POC=090000" + cid8());
        Backend.await(() -> bobMember().isPresent);
    }

    @Test
    public void talksAndReleases() throws Exception {
        ready();
        Backend.events.clear();
        tm.requestTalk();
        Backend.awaitEvent(10);
        assertEquals("本机正在讲话", tm.getTalkerName());
        bobClient.expect("+POC:8300" + cid8()); // Bob hears Ann
        Thread.sleep(200); // a talk under one 20 ms frame keeps no record
        tm.releaseTalk();
        Backend.awaitEvent(35);
        bobClient.expect("+POC:8300ffffffff");
        Backend.awaitEvent(14); // own talk in the history too
        assertEquals(ann.getTlNickName(), lastRecord().nickName);
    }

    @Test
    public void keepsVoiceHistoryOfAnotherMembersTalk() throws Exception {
        HistoryRecord rec = bobsRecord(600);
        assertEquals("Bob", rec.nickName);
        assertTrue(rec.played);
        assertTrue(String.valueOf(rec.recordLengthIn100ms), rec.recordLengthIn100ms >= 6 && rec.recordLengthIn100ms <= 15); // 600 ms and the delivery delays of a loaded machine
        tm.playHistory(0, rec);
        Backend.awaitEvent(12);
        tm.stopHistoryPlay();
        Backend.awaitEvent(13);
    }

    /** A record played again while its first playing runs: the first gives way, only the second ends. */
    @Test
    public void historyPlayedAgainReplacesTheEarlierPlaying() throws Exception {
        HistoryRecord rec = bobsRecord(200);
        tm.playHistory(0, rec);
        Backend.awaitEvent(12);
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        Backend.events.clear();
        tm.playHistory(0, rec);
        Backend.awaitEvent(12);
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS); // past the end of the first playing
        assertFalse(Backend.events.contains(13));
        Backend.awaitEvent(13);
    }

    /** Another app takes the audio focus for good: the playing stops, and a new one asks for focus again. */
    @Test
    public void historyPlayAsksForFocusAgainAfterLosingIt() throws Exception {
        HistoryRecord rec = bobsRecord(200);
        ShadowAudioManager am = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class));
        tm.playHistory(0, rec);
        Backend.awaitEvent(12);
        AudioFocusRequest first = am.getLastAudioFocusRequest().audioFocusRequest;
        Backend.events.clear();
        first.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Backend.awaitEvent(13);
        tm.playHistory(0, rec);
        assertNotSame(first, am.getLastAudioFocusRequest().audioFocusRequest);
        Backend.awaitEvent(12);
        tm.stopHistoryPlay();
    }

    @Test
    public void mutedTalkIsKeptUnplayed() throws Exception {
        ready();
        Backend.events.clear();
        tm.setMute(false, team.cid);
        Backend.awaitEvent(9);
        bobTalks(100);
        Backend.awaitEvent(14);
        assertFalse(lastRecord().played);
        tm.setMute(true, team.cid);
    }
}
