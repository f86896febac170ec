/*
 * Runs the login screen that the home activity opens for a logged-out user. Each test clears the
 * stored profile, launches the home activity into main and drives the login screen, or the
 * register or forgotten-password screens it opens. Success is always the home screen showing
 * "(在线)" (online). Register and reset results are handed back to the login screen by hand through
 * returnResult.
 */
package com.dalrovo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dalrovo.tourling_for_work.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import app.core.UserProfile;
import standin.StandInServer;
import testing.Backend;
import testing.Screens;

/** The login screen the home screen opens: login and its checks, register, forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private TL_MainActivity main;

    @Before
    public void setUp() {
        // Without stored credentials the home activity opens the login screen on launch.
        UserProfile.getInstance().clear();
    }

    @After
    public void tearDown() {
        Screens.done();
    }

    private TL_LoginActivity login() throws Exception {
        main = Screens.launch();
        return Screens.next(main, TL_LoginActivity.class);
    }

    private void online() {
        // Polls until the home screen's status label reads "(在线)", the logged-in state.
        Backend.await(() -> "(在线)".equals(Screens.text(main, R.id.user_state)));
    }

    @Test
    public void logsIn() throws Exception {
        // The account returned at sign-up is what the profile stores as its user name after login.
        String account = Backend.signUp("13900000501", "secret88", "Ann").getTlAccount();
        TL_LoginActivity login = login();
        Screens.type(login, R.id.user_account, "13900000501");
        Screens.type(login, R.id.user_pass, "secret88");
        // The agreement box has to be ticked, or login only shows a dialog, as the next test
        // shows.
        Screens.click(login, R.id.logo_checkbox);
        Screens.click(login, R.id.loginButton);
        online();
        assertTrue(login.isFinishing());
        assertEquals(account, UserProfile.getInstance().getUserName());
        assertEquals("Ann", Screens.text(main, R.id.user_name));
    }

    @Test
    public void refusesEmptyFieldsUntickedAgreementAndWrongPassword() throws Exception {
        Backend.signUp("13900000502", "secret88", "Bob");
        TL_LoginActivity login = login();
        // With empty fields, the phone number is the first thing asked for.
        Screens.click(login, R.id.loginButton);
        assertEquals("请输入手机号", Screens.toast());
        Screens.type(login, R.id.user_account, "13900000502");
        Screens.type(login, R.id.user_pass, "wrongpwd");
        Screens.click(login, R.id.loginButton);
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the agreement to tick
        Screens.click(login, R.id.logo_checkbox);
        Screens.click(login, R.id.loginButton);
        Backend.await(() -> !login.findViewById(R.id.login_progress).isShown());
        // The message comes from the server's reply to the wrong password.
        assertEquals("wrong phone or password", Screens.toast());
    }

    @Test
    public void registersAndLogsIn() throws Exception {
        StandInServer server = Backend.start();
        TL_LoginActivity login = login();
        Screens.click(login, R.id.registerButton);
        TL_RegisterActivity register = Screens.next(login, TL_RegisterActivity.class);
        Screens.type(register, R.id.register_phone, "13900000503");
        Screens.click(register, R.id.register_get_code);
        // The server records each code it sends by phone number, so the test reads it instead of
        // an SMS.
        Backend.await(() -> server.lastSmsCode("13900000503") != null);
        Screens.type(register, R.id.register_code, server.lastSmsCode("13900000503"));
        Screens.type(register, R.id.username, "Cat");
        Screens.type(register, R.id.register_pwd, "secret88");
        Screens.type(register, R.id.register_new_pwd, "secret88");
        Screens.click(register, R.id.register_btn);
        Backend.await(register::isFinishing);
        returnResult(login, register);
        online();
        assertEquals("Cat", Screens.text(main, R.id.user_name));
    }

    @Test
    public void resetsForgottenPasswordAndLogsIn() throws Exception {
        StandInServer server = Backend.start();
        Backend.signUp("13900000504", "secret88", "Dan");
        TL_LoginActivity login = login();
        Screens.click(login, R.id.forgetbtn);
        TL_ForgetPwdActivity forget = Screens.next(login, TL_ForgetPwdActivity.class);
        Screens.type(forget, R.id.register_phone, "13900000504");
        // The code recorded earlier for this number is kept, so the await waits for a new code
        // from this screen, not the old one.
        String registerCode = server.lastSmsCode("13900000504");
        Screens.click(forget, R.id.register_get_code);
        Backend.await(() -> !registerCode.equals(server.lastSmsCode("13900000504")));
        Screens.type(forget, R.id.register_code, server.lastSmsCode("13900000504"));
        Screens.type(forget, R.id.register_pwd, "newpass88");
        Screens.type(forget, R.id.register_pwd2, "newpass88");
        Screens.click(forget, R.id.forget_commit_btn);
        Backend.await(forget::isFinishing);
        returnResult(login, forget);
        online();
    }

    // the screen's result goes back to the login screen that asked for it
    private static void returnResult(TL_LoginActivity login, Activity from) {
        // The intent that started the screen comes back with its request code, and receiveResult
        // hands the screen's result intent back to the login screen under that request code.
        IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(Activity.RESULT_OK, shadowOf(from).getResultCode());
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(from).getResultIntent());
    }
}
