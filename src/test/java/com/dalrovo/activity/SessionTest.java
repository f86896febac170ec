/*
 * Exercises the talk screen of a team owned by the app's user while a second raw client, a
 * Backend.Peer, has joined it. session() builds this setup for each test. It signs up fresh
 * numbered accounts and creates a new channel. It has the peer join and exchange a command, then
 * opens the team from the home screen and waits for both members. Tests act on the talk button,
 * menu items and dialogs, and check both the screen texts and the lines the peer receives through
 * expect. tearDown closes the peer and calls Screens.done.
 */
package com.dalrovo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cymero.sdk.entity.Channel;
import com.dalrovo.tourling_for_work.R;
import com.evnelix.api.net.bean.UserBean;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Map;

import app.core.TalkManager;
import testing.Backend;
import testing.Backend.Peer;
import testing.Screens;

/** The talk screen of a team Ann (the app) owns and Bob (a second client) has entered. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * The counter is static because JUnit creates a new instance for each test. A static field
     * keeps counting across the run, so account numbers and team names never repeat.
     */
    private static int n;
    /**
     * session() sets this field; tests that go back to the home screen, or open screens from it,
     * use it.
     */
    private TL_MainActivity main;
    private Peer bob;
    /**
     * The team cid as eight lowercase hex digits, the form it takes inside the peer's command
     * strings.
     */
    private String cid8;

    @After
    public void tearDown() throws Exception {
        // The peer is null if session() stopped before creating it.
        if (bob != null) bob.close();
        Screens.done();
    }

    private TL_SessionActivity session() throws Exception {
        n++;
        // %03d pads n to three digits, so n = 7 gives numbers ending in 007. The two different
        // prefixes keep the second client's number apart from the app user's.
        UserBean bobUser = Backend.signUp(String.format("13900017%03d", n), "secret88", "Bob");
        main = Screens.loggedIn(String.format("13900007%03d", n), "Ann");
        Channel team = Backend.newChannel("Team" + n);
        // %08x gives zero-padded lowercase hex, so a cid of 255 becomes 000000ff.
        cid8 = String.format("%08x", team.cid);
        bob = new Peer(bobUser.getTlAccount(), bobUser.getToken());
        // The peer joins and exchanges a command carrying the cid, and its reply is awaited before
        // the app opens the team.
        bob.join(team.cid);
        bob.send("AT+POC=090000" + cid8);
        bob.expect("+POC:86");
        RecyclerView teams = main.findViewById(R.id.channel_view);
        // The header row plus the one team.
        Backend.await(() -> teams.getAdapter().getItemCount() == 2);
        Screens.row(teams, 1).performClick();
        TL_SessionActivity s = Screens.next(main, TL_SessionActivity.class);
        // Two members: the app user and the peer.
        Backend.await(() -> members(s).getAdapter().getItemCount() == 2);
        return s;
    }

    private static RecyclerView members(TL_SessionActivity s) {
        return s.findViewById(R.id.member_view);
    }

    private static String member(TL_SessionActivity s, int position, int id) {
        return ((TextView) Screens.row(members(s), position).findViewById(id)).getText().toString();
    }

    private static void touch(TL_SessionActivity s, int action) {
        long t = SystemClock.uptimeMillis();
        // One MotionEvent at (10, 10), with its down time and event time both set to now. The
        // looper is then idled so the button's handlers have run before the caller checks.
        s.findViewById(R.id.ptt_btn).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
        Screens.idle();
    }

    private static void awaitTalker(TL_SessionActivity s, String text) {
        // An empty text means nobody is talking; the tests wait for it after a release.
        Backend.await(() -> text.equals(Screens.text(s, R.id.talker_view)));
    }

    @Test
    public void talksWhileHeld() throws Exception {
        TL_SessionActivity s = session();
        assertEquals("按住说话", Screens.text(s, R.id.ptt_btn));
        touch(s, MotionEvent.ACTION_DOWN);
        awaitTalker(s, "本机正在讲话");
        bob.expect("+POC:8300" + cid8); // Bob hears Ann
        touch(s, MotionEvent.ACTION_UP);
        awaitTalker(s, "");
        // After the release, the peer receives the same prefix with ffffffff where the team cid
        // was.
        bob.expect("+POC:8300ffffffff");
    }

    @Test
    public void singleTriggerModeFromItsSetting() throws Exception {
        session();
        shadowOf(main).clickMenuItem(R.id.settings);
        TL_SettingsActivity settings = Screens.next(main, TL_SettingsActivity.class);
        // The mode is switched on through the settings screens so that the next talk screen reads
        // it.
        Screens.click(settings, R.id.record_layout);
        TL_SettingsRecordActivity mode = Screens.next(settings, TL_SettingsRecordActivity.class);
        Screens.click(mode, R.id.single_switch);
        // A new talk screen is opened so the mode is read when it is created; the button label
        // changes with the mode.
        TL_SessionActivity s = Screens.open(TL_SessionActivity.class, new Intent(main, TL_SessionActivity.class));
        assertEquals("点击说话", Screens.text(s, R.id.ptt_btn));
        // In this mode, one full tap starts talking and a second full tap stops it, instead of
        // holding the button down.
        touch(s, MotionEvent.ACTION_DOWN);
        touch(s, MotionEvent.ACTION_UP);
        awaitTalker(s, "本机正在讲话");
        bob.expect("+POC:8300" + cid8);
        touch(s, MotionEvent.ACTION_DOWN);
        touch(s, MotionEvent.ACTION_UP);
        awaitTalker(s, "");
    }

    @Test
    public void showsAnotherMemberTalkingAndKeepsTheFloorForHim() throws Exception {
        TL_SessionActivity s = session();
        // This command from the peer makes it the talker shown on the app's screen.
        bob.send("AT+POC=0b0000");
        awaitTalker(s, "Bob 正在讲话");
        touch(s, MotionEvent.ACTION_DOWN);
        // Pressing the button while the peer talks only shows a toast naming the talker.
        assertEquals("Bob 正在讲话", Screens.toast());
        touch(s, MotionEvent.ACTION_UP);
        bob.send("AT+POC=0c0000");
        awaitTalker(s, "");
    }

    @Test
    public void listsMembersWithOwnerAndPresence() throws Exception {
        TL_SessionActivity s = session();
        // Row 1 is the owner, marked by the suffix, and row 0 is the peer.
        Backend.await(() -> member(s, 1, R.id.member_name).equals("Ann（队长）"));
        assertEquals("Bob", member(s, 0, R.id.member_name));
        Backend.await(() -> member(s, 0, R.id.member_state).equals("在队伍中"));
        bob.send("AT+POC=090000ffffffff"); // Bob leaves the team's talk
        // After leaving the talk, the peer is still listed but drops to the plain online state.
        Backend.await(() -> member(s, 0, R.id.member_state).equals("在线"));
    }

    @Test
    public void mutesAndUnmutes() throws Exception {
        TL_SessionActivity s = session();
        shadowOf(s).clickMenuItem(R.id.mute_item);
        Backend.await(() -> "已静音".equals(Screens.toast()));
        // The same menu item toggles muting, so the second click undoes the first.
        shadowOf(s).clickMenuItem(R.id.mute_item);
        Backend.await(() -> "已取消静音".equals(Screens.toast()));
    }

    @Test
    public void renamesAndRemovesMembers() throws Exception {
        TL_SessionActivity s = session();
        // The test waits until the member rows have loaded with the owner mark before it uses the
        // menu.
        Backend.await(() -> member(s, 1, R.id.member_name).endsWith("（队长）"));
        shadowOf(s).clickMenuItem(R.id.rename_item);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.channel_name_value)).setText("Renamed");
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Backend.await(() -> "Renamed".equals(s.getSupportActionBar().getTitle()));

        shadowOf(s).clickMenuItem(R.id.remove_item);
        // The remove dialog is a list dialog; clicking item 0 selects the first listed member.
        ListView names = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        names.performItemClick(names.getAdapter().getView(0, null, names), 0, 0); // Bob
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Backend.await(() -> "已移除".equals(Screens.toast()));
        // Only the app user is left.
        Backend.await(() -> members(s).getAdapter().getItemCount() == 1);
    }

    @Test
    public void quitsTeam() throws Exception {
        TL_SessionActivity s = session();
        shadowOf(s).clickMenuItem(R.id.quit_item);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // Quitting closes the talk screen, and the home list then shows its empty view.
        Backend.await(s::isFinishing);
        Backend.await(() -> main.findViewById(R.id.no_data_view).isShown());
    }

    @Test
    public void deletesTeam() throws Exception {
        TL_SessionActivity s = session();
        Backend.await(() -> member(s, 1, R.id.member_name).endsWith("（队长）"));
        shadowOf(s).clickMenuItem(R.id.delete_item);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Backend.await(s::isFinishing);
        // The peer must receive a line with this text once the team is deleted.
        bob.expect("+POC:8A00[__management__;channel;pub_msg;");
        Backend.await(() -> main.findViewById(R.id.no_data_view).isShown());
    }

    @Test
    public void invitesWithTheJoinCodeAndItsQrCode() throws Exception {
        TL_SessionActivity s = session();
        Backend.await(() -> member(s, 1, R.id.member_name).endsWith("（队长）"));
        shadowOf(s).clickMenuItem(R.id.invite_item);
        TL_InviteActivity invite = Screens.next(s, TL_InviteActivity.class);
        String code = Screens.text(invite, R.id.code_value);
        // The code must be six digits. The message argument shows the actual code when the match
        // fails.
        assertTrue(code, code.matches("\\d{6}"));
        Bitmap qr = ((BitmapDrawable) ((ImageView) invite.findViewById(R.id.qr_code)).getDrawable()).getBitmap();
        // Every pixel is read as an ARGB int, row by row, which is the input RGBLuminanceSource
        // takes.
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // PURE_BARCODE tells ZXing the image holds only the code, with nothing around it, which
        // fits an image the app generated.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px))),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        // The payload must carry the team name, the owner's nick, the join code and the cid in
        // decimal. Parsing cid8 from hex gives that decimal.
        assertEquals("tl2k://{\"t\":\"qr_code_join_channel\",\"a\":\"Team" + n + "\",\"g\":\"Ann\",\"w\":\"" + code + "\",\"d\":\""
                + Integer.parseInt(cid8, 16) + "\"}", text);
    }

    // Bob talks; the history screen opened on the talk screen shows his one record
    private TL_RecordHistoryActivity history(TL_SessionActivity s) throws Exception {
        // Clearing events first means awaitEvent(14) can match only an event recorded after this
        // talk burst.
        Backend.events.clear();
        bob.send("AT+POC=0b0000");
        // The peer keeps talking for 600 ms before it sends the stop command.
        Thread.sleep(600);
        bob.send("AT+POC=0c0000");
        Backend.awaitEvent(14);
        shadowOf(s).clickMenuItem(R.id.history_item);
        TL_RecordHistoryActivity history = Screens.next(s, TL_RecordHistoryActivity.class);
        RecyclerView records = history.findViewById(R.id.history_view);
        // Exactly one record: the burst just sent.
        Backend.await(() -> records.getAdapter().getItemCount() == 1);
        return history;
    }

    @Test
    public void listsPlaysAndStopsVoiceHistory() throws Exception {
        TL_SessionActivity s = session();
        // Robolectric's MediaPlayer shadow needs media info for a data source before it can play.
        // Here every source reports a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        RecyclerView records = history(s).findViewById(R.id.history_view);
        // The row label starts with the talker's name followed by a slash.
        assertTrue(((TextView) Screens.row(records, 0).findViewById(R.id.history_time)).getText().toString().startsWith("Bob/"));
        // The first click on the row plays it and the second stops it; each step is confirmed by
        // its own backend event.
        Screens.row(records, 0).performClick();
        Backend.awaitEvent(12);
        Screens.row(records, 0).performClick();
        Backend.awaitEvent(13);
    }

    @Test
    public void voiceHistoryOfATeamLeftIsEmpty() throws Exception {
        TL_SessionActivity s = session();
        // A second team is created before the history opens; the peer joins it later to cause a
        // change.
        Channel other = Backend.newChannel("Other" + n);
        TL_RecordHistoryActivity history = history(s);
        shadowOf(s).clickMenuItem(R.id.quit_item); // on the talk screen below
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // Quitting the team on the talk screen leaves no current channel.
        Backend.await(() -> TalkManager.getInstance().getCurrentChannel() == null);
        bob.join(other.cid); // another team of Ann's changes: the history reloads
        // With no current team, the reloaded history shows its empty view.
        Backend.await(() -> history.findViewById(R.id.empty_view).isShown());
    }

    @Test
    public void hardwarePttKeysTalk() throws Exception {
        TL_SessionActivity s = session();
        // Hardware keys arrive as broadcasts with these actions. Down starts talking and up stops
        // it, as with the on-screen button.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.intent.ptt.down"));
        awaitTalker(s, "本机正在讲话");
        bob.expect("+POC:8300" + cid8);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.intent.ptt.up"));
        awaitTalker(s, "");
        bob.expect("+POC:8300ffffffff");
    }

    @Test
    public void submitsComplaintForm() throws Exception {
        TL_SessionActivity s = session();
        shadowOf(s).clickMenuItem(R.id.complaint_item);
        TL_ComplaintActivity complaint = Screens.next(s, TL_ComplaintActivity.class);
        // The team field is filled in with the current team name.
        assertEquals("Team" + n, Screens.text(complaint, R.id.teamNameInput));
        Screens.click(complaint, R.id.submitButton);
        // Submitting the empty form puts an error on the description field.
        assertEquals("请描述问题", ((TextView) complaint.findViewById(R.id.descriptionInput)).getError().toString());
        // One checked reason and a description make the form valid, so the next submit succeeds
        // and closes the screen.
        Screens.click(complaint, R.id.checkbox1);
        Screens.type(complaint, R.id.descriptionInput, "骚扰");
        Screens.click(complaint, R.id.submitButton);
        assertEquals("投诉已提交", Screens.toast());
        assertTrue(complaint.isFinishing());
    }

    @Test
    public void opensMessages() throws Exception {
        TL_SessionActivity s = session();
        shadowOf(s).clickMenuItem(R.id.msg_item);
        TL_MsgActivity msg = Screens.next(s, TL_MsgActivity.class);
        // A team with no messages shows the empty view.
        assertTrue(msg.findViewById(R.id.empty_view).isShown());
    }
}
