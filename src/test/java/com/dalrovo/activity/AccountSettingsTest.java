/*
 * Runs the account and settings screens of a logged-in user through Robolectric. The helpers
 * account() and settings() log in with a new phone number, open the screen from the home activity
 * and store that activity in main, which later steps read. Account tests change the password and
 * avatar, delete the account (also with the network cut) and log out; backToLogin waits for the
 * home screen to open the login screen. Settings tests cover the update check, web pages, log
 * upload, location reporting from one provider and the background status.
 */
package com.dalrovo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.dalrovo.tourling_for_work.R;
import com.evnelix.api.EvneLixManager;
import com.evnelix.api.net.NewYRequest;
import com.evnelix.api.net.bean.UserBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;

import okhttp3.OkHttpClient;

import app.core.UserProfile;
import standin.StandInServer;
import testing.Backend;
import testing.Backend.Reply;
import testing.Screens;

/** The account screen (from the avatar) and the settings screens (from the menu) of a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    /**
     * Raised before each login, so the first number is "13900000801"; tests that log in again read
     * n to rebuild the same number.
     */
    private static int n;
    /**
     * The home activity of the current test, set by account() or settings().
     */
    private TL_MainActivity main;

    @After
    public void tearDown() {
        // Screens.done runs after every test, including failed ones.
        Screens.done();
    }

    private TL_AccountActivity account() throws Exception {
        // Logs in with the next number and the nick name "Ann", then taps the avatar.
        main = Screens.loggedIn("1390000080" + ++n, "Ann");
        Screens.click(main, R.id.user_avatar);
        return Screens.next(main, TL_AccountActivity.class);
    }

    private TL_SettingsActivity settings() throws Exception {
        main = Screens.loggedIn("1390000080" + ++n, "Ann");
        shadowOf(main).clickMenuItem(R.id.settings);
        return Screens.next(main, TL_SettingsActivity.class);
    }

    // the home screen logs out and opens the login screen; the engine is ready for the next login
    private void backToLogin() {
        Backend.await(() -> {
            Screens.wait(1); // it logs out off the main thread, then opens the login 2 s later
            return shadowOf(main).peekNextStartedActivity() != null;
        });
        Screens.next(main, TL_LoginActivity.class);
        // Logging out also empties the stored credentials.
        assertTrue(UserProfile.getInstance().isCredentialsEmpty());
        Backend.awaitEvent(0);
    }

    @Test
    public void changesPassword() throws Exception {
        TL_AccountActivity account = account();
        assertEquals("Ann", Screens.text(account, R.id.account_nick));
        // The password is changed from "secret88", the one loggedIn uses as the later login shows,
        // to "other888".
        Screens.click(account, R.id.pwd_layout);
        TL_ResetPwdActivity reset = Screens.next(account, TL_ResetPwdActivity.class);
        Screens.type(reset, R.id.old_pwd, "secret88");
        Screens.type(reset, R.id.new_pwd, "other888");
        Screens.type(reset, R.id.confirm_new_pwd, "other888");
        Screens.click(reset, R.id.forget_commit_btn);
        Backend.await(reset::isFinishing);
        Reply<UserBean> login = new Reply<>();
        // Logging in again through the API with the new password shows the server took the change,
        // not just the screen.
        EvneLixManager.getInstance().loginByPhone("1390000080" + n, "other888", "tl2k_android", login);
        login.ok();
    }

    @Test
    public void changesAvatarToAPreset() throws Exception {
        TL_AccountActivity account = account();
        Screens.click(account, R.id.avatar_layout);
        TL_AvatarActivity avatar = Screens.next(account, TL_AvatarActivity.class);
        // layout2 picks the preset whose URL is checked below; update_item saves it.
        Screens.click(avatar, R.id.layout2);
        shadowOf(avatar).clickMenuItem(R.id.update_item);
        Backend.await(avatar::isFinishing);
        assertEquals("https://assets.example/avatars/boy.png", UserProfile.getInstance().getAvatar());
    }

    // the delete screen with its confirmation typed and sent: the dialog asks once more
    private static TL_DeleteAccountActivity confirmDeletion(TL_AccountActivity account) {
        Screens.click(account, R.id.delete_layout);
        TL_DeleteAccountActivity delete = Screens.next(account, TL_DeleteAccountActivity.class);
        // The confirmation text is typed into etConfirm before the button is pressed.
        Screens.type(delete, R.id.etConfirm, "确认注销");
        Screens.click(delete, R.id.btnConfirm);
        return delete;
    }

    @Test
    public void deletesAccount() throws Exception {
        TL_AccountActivity account = account();
        TL_DeleteAccountActivity delete = confirmDeletion(account);
        // Events are cleared just before the press, so the awaits that follow see only events from
        // the deletion.
        Backend.events.clear();
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Backend.await(delete::isFinishing);
        // Deleting also finishes the account screen behind it.
        assertTrue(account.isFinishing());
        backToLogin();
        Reply<UserBean> login = new Reply<>();
        EvneLixManager.getInstance().loginByPhone("1390000080" + n, "secret88", "tl2k_android", login);
        // The old password now fails with code 1001, so the account is gone on the server.
        assertEquals(1001, login.failed());
    }

    @Test
    public void keepsTheAccountWhenDeletionFails() throws Exception {
        TL_AccountActivity account = account();
        TL_DeleteAccountActivity delete = confirmDeletion(account);
        OkHttpClient client = NewYRequest.okHttpClient;
        // The socket is bound and then closed at once, so its port refuses connections and a proxy
        // pointed there cuts every request.
        try (ServerSocket closed = new ServerSocket(0)) { // the network fails: its proxy is gone
            // The shared static client is swapped for a copy that uses the dead proxy; the finally
            // block below puts the old one back so later tests reach the server.
            NewYRequest.okHttpClient = client.newBuilder().proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closed.getLocalPort()))).build();
        }
        try {
            Backend.events.clear();
            Screens.press(DialogInterface.BUTTON_POSITIVE);
            // The hidden progress view means the failed request has finished.
            Backend.await(() -> !delete.findViewById(R.id.progress).isShown());
        } finally {
            NewYRequest.okHttpClient = client;
        }
        // Event 24 never arrives, and both screens stay open while the user stays online.
        assertFalse(Backend.events.contains(24));
        assertFalse(delete.isFinishing() || account.isFinishing());
        assertEquals("(在线)", Screens.text(main, R.id.user_state));
    }

    @Test
    public void logsOut() throws Exception {
        TL_AccountActivity account = account();
        Screens.click(account, R.id.logout_btn);
        Backend.events.clear();
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // The account screen finishes at once on the press, without waiting for the server.
        assertTrue(account.isFinishing());
        backToLogin();
    }

    @Test
    public void checksForUpdate() throws Exception {
        TL_SettingsActivity settings = settings();
        assertTrue(Screens.text(settings, R.id.settings_copyright_textview).startsWith("Copyright"));
        Screens.click(settings, R.id.about_layout);
        // The about row runs the update check, and the server has no newer release.
        Backend.await(() -> "当前已经是最新版本".equals(Screens.toast()));
    }

    @Test
    public void opensTermsAndPrivacyPolicy() throws Exception {
        TL_SettingsActivity settings = settings();
        Screens.click(settings, R.id.privacy_layout);
        // privacy_layout opens the user agreement page and doc_layout the privacy page, both
        // through started view intents.
        assertEquals("https://h5.talkapp.example/userAgreement.html", shadowOf(settings).getNextStartedActivity().getDataString());
        Screens.click(settings, R.id.doc_layout);
        assertEquals("https://h5.talkapp.example/privacy.html", shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void uploadsTheLogAndShowsAFailedUpload() throws Exception {
        StandInServer server = Backend.start();
        TL_SettingsActivity settings = settings();
        Screens.click(settings, R.id.upload_layout);
        Backend.await(() -> "日志上传成功".equals(Screens.toast()));
        assertNotNull(server.lastLogUpload());
        // The server URL is read from this system property when the upload runs; the old value is
        // kept and restored in the finally block.
        String url = System.getProperty("app.server.url");
        try (ServerSocket closed = new ServerSocket(0)) {
            // Opening and closing a socket leaves a port with nothing listening, so the second
            // upload fails.
            System.setProperty("app.server.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            Screens.click(settings, R.id.upload_layout);
            Backend.await(() -> "日志上传失败".equals(Screens.toast()));
        } finally {
            System.setProperty("app.server.url", url);
        }
    }

    @Test
    public void reportsLocationWhenSwitchedOn() throws Exception {
        // Two cases of the same flow: GPS on its own, or the network provider on its own with GPS
        // off.
        reportsLocationFrom(LocationManager.GPS_PROVIDER);
    }

    @Test
    public void reportsLocationFromTheNetworkAlone() throws Exception {
        reportsLocationFrom(LocationManager.NETWORK_PROVIDER);
    }

    private void reportsLocationFrom(String provider) throws Exception {
        StandInServer server = Backend.start();
        TL_SettingsActivity settings = settings();
        Screens.click(settings, R.id.gps_layout);
        TL_SettingsLocationActivity gps = Screens.next(settings, TL_SettingsLocationActivity.class);
        LocationManager lm = (LocationManager) gps.getSystemService(LocationManager.class);
        // GPS is switched off first, so with the network provider only that one is on; with GPS,
        // the next line turns it back on.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(provider, true); // the only one on
        Screens.click(gps, R.id.gps_switch);
        // The stored flag is already set by the switch, before any permission is granted.
        assertTrue(UserProfile.getInstance().isLocationOpen());
        // the user allows what the screen asks for
        ShadowActivity.PermissionsRequest asked = shadowOf(gps).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // An int array starts all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // permission asked for is granted.
        gps.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        Location here = new Location(provider);
        here.setLatitude(39.9);
        here.setLongitude(116.4);
        shadowOf(lm).simulateLocation(here);
        // The server keeps the last report for each user name; the loop waits until one arrives
        // for this account.
        Backend.await(() -> server.lastGps(UserProfile.getInstance().getUserName()) != null);
        // The report begins with longitude, then latitude, then further fields.
        assertTrue(server.lastGps(UserProfile.getInstance().getUserName()).startsWith("116.4,39.9,"));
    }

    @Test
    public void showsBackgroundAndNotificationStatus() throws Exception {
        TL_SettingsActivity settings = settings();
        Screens.click(settings, R.id.background_layout);
        TL_SettingsBackgroundActivity background = Screens.next(settings, TL_SettingsBackgroundActivity.class);
        // Under Robolectric's defaults the battery is not optimized and notifications are on, as
        // the two labels show.
        assertEquals("(未优化)", Screens.text(background, R.id.battery_status));
        assertEquals("(已打开)", Screens.text(background, R.id.notify_status));
        Screens.click(background, R.id.open_settings);
        // The button asks the system for an exemption from battery optimization by starting an
        // activity for a result.
        Intent asked = shadowOf(background).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
    }
}
