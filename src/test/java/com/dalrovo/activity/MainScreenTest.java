/*
 * Drives the logged-in home screen under Robolectric against the test backend. Backend creates
 * users and teams, and Screens logs in, clicks, presses dialog buttons and reads toasts. Each test
 * starts from Screens.loggedIn and acts through menu items and dialogs. Server replies come back
 * asynchronously, so checks poll with Backend.await instead of asserting at once. The helpers
 * list, rowName and awaitTeams read the team RecyclerView. enterCode opens the join dialog and
 * submits a code, so it only works while the home screen is in front.
 */
package com.dalrovo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrovo.tourling_for_work.R;
import com.evnelix.api.net.bean.ChannelPwdBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import app.core.TalkManager;
import app.core.UserProfile;
import testing.Backend;
import testing.Backend.Peer;
import testing.Screens;

/** The home screen after login: state, team list, create, join by code and by QR, open a team, tips, kick, expiry. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void tearDown() {
        // JUnit runs @After methods whatever the test's outcome, so Screens.done is called even
        // after a failed assertion.
        Screens.done();
    }

    private static RecyclerView list(TL_MainActivity main) {
        return main.findViewById(R.id.channel_view);
    }

    /**
     * Row 0 of this list is a header, as the first test asserts, so team rows start at position 1.
     */
    private static String rowName(TL_MainActivity main, int position) {
        return ((TextView) Screens.row(list(main), position).findViewById(R.id.channel_name)).getText().toString();
    }

    private static void awaitTeams(TL_MainActivity main, int rows) {
        // The count includes the header row: one joined team gives 2 items and two teams give 3.
        Backend.await(() -> list(main).getAdapter().getItemCount() == rows);
    }

    @Test
    public void showsUserStateAndTeams() throws Exception {
        // Both teams belong to other users; their join codes come from getPassword and are typed
        // in later.
        ChannelPwdBean team = Backend.team("13900000601", "Own", "Alpha");
        ChannelPwdBean other = Backend.team("13900000613", "Own", "Golf");
        TL_MainActivity main = Screens.loggedIn("13900000602", "Ann");
        assertEquals("Ann", Screens.text(main, R.id.user_name));
        assertEquals("(在线)", Screens.text(main, R.id.user_state));
        Backend.await(() -> main.findViewById(R.id.no_data_view).isShown()); // the team list follows the login

        enterCode(main, team.getPassword());
        enterCode(main, other.getPassword());
        // Two joined teams plus the header row make three items.
        awaitTeams(main, 3);
        assertEquals("最近队伍", ((TextView) Screens.row(list(main), 0)).getText().toString());
        assertFalse(main.findViewById(R.id.no_data_view).isShown());
        // each row shows its team's own colour
        for (int row = 1; row <= 2; row++) {
            // The test does not fix the order of the two rows, so it picks each row's cid by the
            // name the row shows.
            int cid = "Alpha".equals(rowName(main, row)) ? team.getCid() : other.getCid();
            GradientDrawable badge = (GradientDrawable) Screens.row(list(main), row).findViewById(R.id.channel_image).getBackground();
            // The badge background is a GradientDrawable, and its fill must equal the colour
            // TalkManager returns for that cid.
            assertEquals(TalkManager.getInstance().getChannelColor(cid), badge.getColor().getDefaultColor());
        }
    }

    private static void enterCode(TL_MainActivity main, String code) {
        // The join dialog uses the same text field id as the create dialog, so one lookup serves
        // both.
        shadowOf(main).clickMenuItem(R.id.join_channel);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.channel_name_value)).setText(code);
        // The positive button submits the code, and the result comes back later, so callers wait
        // with awaitTeams or a toast check.
        Screens.press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void createsTeam() throws Exception {
        TL_MainActivity main = Screens.loggedIn("13900000603", "Bob");
        shadowOf(main).clickMenuItem(R.id.create_channel);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.channel_name_value)).setText("Bravo");
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        awaitTeams(main, 2);
        assertEquals("创建成功", Screens.toast());
        // The new team is the only team, so it sits at row 1, under the header.
        assertEquals("Bravo", rowName(main, 1));
    }

    @Test
    public void joinsByCodeButNotByUnknownCode() throws Exception {
        ChannelPwdBean team = Backend.team("13900000604", "Own", "Charlie");
        TL_MainActivity main = Screens.loggedIn("13900000605", "Cat");
        // No team uses this code, so the screen must answer with a toast and add no row.
        enterCode(main, "000000");
        Backend.await(() -> "unknown join code".equals(Screens.toast()));
        enterCode(main, team.getPassword());
        awaitTeams(main, 2);
        assertEquals("Charlie", rowName(main, 1));
    }

    @Test
    public void joinsByQrCode() throws Exception {
        ChannelPwdBean team = Backend.team("13900000606", "Own", "Delta");
        TL_MainActivity main = Screens.loggedIn("13900000607", "Dan");
        // The permission is granted before the scan button is pressed, since scanning uses the
        // camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(main).clickMenuItem(R.id.join_channel);
        Screens.press(DialogInterface.BUTTON_NEUTRAL); // 扫一扫
        // The scanner is started for a result, and the test takes that request to check which
        // activity it targets.
        IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TL_ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The payload is built by hand: a scheme prefix and a JSON object with the team name, the
        // owner name, the join code and the cid. SessionTest decodes the same shape from the
        // invite QR code.
        Intent result = new Intent().putExtra("SCAN_RESULT", "tl2k://{\"t\":\"qr_code_join_channel\",\"a\":\"Delta\",\"g\":\"Own\",\"w\":\""
                + team.getPassword() + "\",\"d\":\"" + team.getCid() + "\"}");
        // The result is delivered as if the scanner returned RESULT_OK. Idling the looper then
        // lets the confirmation dialog appear before its button is pressed.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, result);
        Screens.idle();
        Screens.press(DialogInterface.BUTTON_POSITIVE); // 加入 in "确定加入由Own创建的Delta口令队伍吗？"
        awaitTeams(main, 2);
        assertEquals("Delta", rowName(main, 1));
    }

    @Test
    public void opensTeamOnTheTalkScreen() throws Exception {
        ChannelPwdBean team = Backend.team("13900000608", "Own", "Echo");
        TL_MainActivity main = Screens.loggedIn("13900000609", "Eve");
        enterCode(main, team.getPassword());
        awaitTeams(main, 2);
        // Clicking the team row starts the talk screen, and Screens.next returns the activity that
        // main started.
        Screens.row(list(main), 1).performClick();
        TL_SessionActivity session = Screens.next(main, TL_SessionActivity.class);
        assertEquals("Echo", session.getSupportActionBar().getTitle());
        // After the team is opened, the home screen's session line names it.
        assertEquals("当前所在队伍：Echo", Screens.text(main, R.id.session_name));
    }

    @Test
    public void tipNotNowStaysDismissed() throws Exception {
        TL_MainActivity main = Screens.loggedIn("13900000610", "Fay");
        View tips = main.findViewById(R.id.tips_view);
        assertTrue(tips.isShown()); // battery optimisation is on
        Screens.click(main, R.id.tips_not_now);
        // The tip hides as soon as the not-now button is pressed.
        assertFalse(tips.isShown());

        TL_MainActivity again = Screens.launch(); // logs in again from the stored account
        Backend.await(() -> "(在线)".equals(Screens.text(again, R.id.user_state)));
        // The dismissal is kept, so a fresh activity instance still hides the tip.
        assertFalse(again.findViewById(R.id.tips_view).isShown());
    }

    @Test
    public void goesOnAfterAConfigurationChange() throws Exception {
        TL_MainActivity main = Screens.loggedIn("13900000614", "Ivy");
        TL_MainActivity again = Screens.recreate(main); // e.g. night mode switched: the app goes on
        Backend.await(() -> "(在线)".equals(Screens.text(again, R.id.user_state)));
        // The name is read from the new instance too, not only the online state.
        assertEquals("Ivy", Screens.text(again, R.id.user_name));
    }

    @Test
    public void kickedWhenLoggedInElsewhere() throws Exception {
        Screens.loggedIn("13900000611", "Gus");
        // Clearing the recorded events means awaitEvent below can match only events recorded from
        // this point on.
        Backend.events.clear();
        // A second client logs in with the user name and token the app holds. Try-with-resources
        // closes it even when an assertion fails.
        try (Peer elsewhere = new Peer(UserProfile.getInstance().getUserName(), UserProfile.getInstance().getToken())) {
            // getLatestDialog stays null until a dialog has been shown, hence the null check
            // inside the poll.
            Backend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            assertEquals("当前帐号已在其他设备上登录", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            Backend.awaitEvent(0); // the engine is ready again (for the next test)
        }
    }

    @Test
    public void expiredLoginLeadsToTheLoginScreen() throws Exception {
        TL_MainActivity main = Screens.loggedIn("13900000612", "Hal");
        // the session ends on the server (logged out elsewhere with this token)
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("api.base.url") + "/api/client/logout").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("token", UserProfile.getInstance().getToken());
        assertEquals(200, c.getResponseCode());
        Backend.events.clear();
        // Creating a team is used here as the request that meets the ended session.
        shadowOf(main).clickMenuItem(R.id.create_channel);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.channel_name_value)).setText("Foxtrot");
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Backend.await(() -> "用户登录已过期".equals(Screens.toast()));
        Screens.wait(1);
        Screens.next(main, TL_LoginActivity.class);
        // Once the login screen is shown, the stored credentials are expected to be empty.
        assertTrue(UserProfile.getInstance().isCredentialsEmpty());
        Backend.awaitEvent(0); // the engine is ready again for the next login
    }
}
