/*
 * Checks account calls of EvneLixManager against the test backend. Each call is handed a Reply:
 * ok() yields the result of a success, and failed() yields the error code of a failure.
 * Backend.start gives the test the server object, so it can read the last SMS code issued for a
 * phone. Calls such as changePassword and getUserProfile name no user and act for the account
 * signed up or logged in just before them.
 */
package com.evnelix.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evnelix.api.net.HeaderUtils;
import com.evnelix.api.net.bean.UploadAvatarBean;
import com.evnelix.api.net.bean.UserBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import standin.StandInServer;
import testing.Backend;
import testing.Backend.Reply;

/** Account jobs through EvneLixManager against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final EvneLixManager m = EvneLixManager.getInstance();

    @Test
    public void registersWithSmsCodeAndUploadedAvatar() throws Exception {
        StandInServer s = Backend.start();
        File png = File.createTempFile("face", ".png");
        // Three arbitrary bytes; the test only checks that they come back unchanged from the
        // returned URL.
        Files.write(png.toPath(), new byte[] {1, 2, 3});
        Reply<UploadAvatarBean> up = new Reply<>();
        m.uploadAvatar(png, up);
        String url = up.ok().getFilePath();

        Reply<String> sms = new Reply<>();
        m.sendSms("13900000001", 1, sms);
        sms.ok();
        Reply<UserBean> wrong = new Reply<>();
        // A code the server did not send must fail before the right code is tried.
        m.register("13900000001", "secret88", url, "Ann", "000000", wrong);
        assertEquals(1002, wrong.failed());

        Reply<UserBean> reg = new Reply<>();
        // lastSmsCode reads the code the server issued for this phone, so registration uses the
        // real one.
        m.register("13900000001", "secret88", url, "Ann", s.lastSmsCode("13900000001"), reg);
        assertEquals("Ann", reg.ok().getNickName());
        // Fetching the returned path shows the upload stored exactly the bytes written.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }
    }

    @Test
    public void logsInOnlyWithTheRightPassword() throws Exception {
        UserBean u = Backend.signUp("13900000002", "secret88", "Bob");
        assertNotNull(u.getTlAccount());
        assertNotNull(u.getToken());

        Reply<UserBean> bad = new Reply<>();
        m.loginByPhone("13900000002", "wrongpwd", "tl2k_android", bad);
        // A wrong password is rejected with its own error code.
        assertEquals(1001, bad.failed());
    }

    @Test
    public void resetsForgottenPasswordBySmsCode() throws Exception {
        StandInServer s = Backend.start();
        Backend.signUp("13900000003", "secret88", "Cat");
        Reply<String> sms = new Reply<>();
        m.sendSms("13900000003", 2, sms);
        sms.ok();
        Reply<String> wrong = new Reply<>();
        m.resetPassword("13900000003", "000000", "newpass88", wrong);
        assertEquals(1002, wrong.failed());
        Reply<String> reset = new Reply<>();
        m.resetPassword("13900000003", s.lastSmsCode("13900000003"), "newpass88", reset);
        reset.ok();

        Reply<UserBean> login = new Reply<>();
        m.loginByPhone("13900000003", "newpass88", "tl2k_android", login);
        // Logging in with the new password shows the reset was stored.
        login.ok();
    }

    @Test
    public void changesPasswordAndAvatar() throws Exception {
        UserBean u = Backend.signUp("13900000004", "secret88", "Dan");
        Reply<String> change = new Reply<>();
        // changePassword names no user, so it acts for the account from the signUp just above.
        m.changePassword("secret88", "other888", change);
        change.ok();
        Reply<UserBean> login = new Reply<>();
        m.loginByPhone("13900000004", "other888", "tl2k_android", login);
        login.ok();

        String preset = "https://icons.example/avatars/2.png";
        Reply<String> attr = new Reply<>();
        m.updateAccountAttr(u.getTlAccount(), "avatar", preset, attr);
        // The call echoes the new value, and reading the profile back shows it was stored.
        assertEquals(preset, attr.ok());
        Reply<UserBean> profile = new Reply<>();
        m.getUserProfile(profile);
        assertEquals(preset, profile.ok().getTlAvatar());
    }

    @Test
    public void deletedAccountAndStaleTokenGet401() throws Exception {
        Backend.signUp("13900000005", "secret88", "Eve");
        Reply<String> del = new Reply<>();
        m.delAccount(del);
        del.ok();
        Reply<UserBean> profile = new Reply<>();
        m.getUserProfile(profile);
        // The same profile request now fails, since the account is gone.
        assertEquals(401, profile.failed());

        // Overwriting the token header makes the following authorised call fail with 401.
        HeaderUtils.addHeader("token", "expired");
        Reply<String> change = new Reply<>();
        m.changePassword("secret88", "other888", change);
        assertEquals(401, change.failed());
    }
}
