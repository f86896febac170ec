/*
 * Login screen that checks a phone number and password, requires the agreement checkbox, and then
 * runs a two-step login. loginWithPhone calls EvneLixManager.loginByPhone with a LoginCallback. On
 * success, LoginSuccessTask calls saveAndLogin, which keeps the returned account and token in
 * fields and calls TalkManager.login. The screen finishes itself when an EventBus message with
 * what == 3 arrives, and at that point the kept credentials and companyCode go to UserProfile.
 * Credentials returned by the register and forget-password screens start a login directly.
 */
package com.dalrovo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.ContentLoadingProgressBar;

import com.dalrovo.tourling_for_work.R;
import com.evnelix.api.EvneLixManager;

import app.core.ActivityStack;
import app.core.AppInfo;
import app.core.EventMessage;
import app.core.TalkManager;
import app.core.UserProfile;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TL_LoginActivity extends BaseActivity implements View.OnClickListener{


    private TextView loginButton;
    private TextView registerButton;
    private EditText accountInput;
    private EditText passwordInput;
    private RadioGroup companyGroup;
    private CheckBox agreeBox;
    private ContentLoadingProgressBar loadingBar;

    /**
     * Defaults to TL2000 to match the preselected tl_company2 button; the radio listener switches
     * it to TL1000 only for tl_company1. It is read when event 3 saves the credentials.
     */
    private String companyCode = "TL2000";
    /**
     * account and password hold what saveAndLogin received from the login result, not the typed
     * inputs, so that onEvents can save them. Both stay empty until then.
     */
    private String account ="";
    private String password = "";

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected int getToolbarId() {
        return 0;
    }

    @Override
    protected void onInit(Bundle state) {
        super.onInit(state);
        RelativeLayout loginLayout = findViewById(R.id.login_layout);
        loginLayout.setVisibility(View.VISIBLE);
        accountInput = findViewById(R.id.user_account);
        passwordInput = findViewById(R.id.user_pass);
        companyGroup = findViewById(R.id.user_company);
        // The check is made before the listener is attached below, so it does not fire the
        // listener and companyCode keeps its initial TL2000.
        companyGroup.check(R.id.tl_company2);
        loginButton = findViewById(R.id.loginButton);
        // Login, register and forget buttons all go to onClick, which dispatches by view id.
        loginButton.setOnClickListener(this);
        registerButton = findViewById(R.id.registerButton);
        registerButton.setOnClickListener(this);
        TextView forgetButton = findViewById(R.id.forgetbtn);
        forgetButton.setOnClickListener(this);
        loadingBar = findViewById(R.id.login_progress);
        // Tints the indeterminate spinner with main_color using MULTIPLY.
        loadingBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.main_color),
                PorterDuff.Mode.MULTIPLY
        );
        // Starts with the spinner hidden and the window accepting touches.
        setLoading(false);
        companyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.tl_company1){
                    companyCode = "TL1000";
                }else{
                    companyCode = "TL2000";
                }
            }
        });
        // The group is hidden, so the user cannot change the selection and companyCode keeps
        // TL2000.
        companyGroup.setVisibility(View.GONE);
        agreeBox = findViewById(R.id.logo_checkbox);
        // Unchecked on each init, so the first login attempt goes through the agreement dialog in
        // isAgreementChecked.
        agreeBox.setChecked(false);
        String prefix = "我已阅读并同意";
        String privacyLabel = "《隐私政策》";
        String privacyTerms = "和";
        String agreementLabel = "《服务条款》";
        // The label is the prefix, the privacy label, a joiner and the terms label, and indexOf
        // gives each span start. For example, the prefix is 7 characters, so pStart is 7, aStart
        // is 7 + 6 + 1 = 14, and full is 20 characters long.
        String full = prefix + privacyLabel + privacyTerms + agreementLabel;
        int pStart = full.indexOf(privacyLabel);
        int aStart = full.indexOf(agreementLabel);

        SpannableString spanned = new SpannableString(full);
        // 隐私政策点击
        ClickableSpan clickPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Opens the privacy URL from AppInfo through openUrl.
                openUrl(AppInfo.getPrivacyUrl());
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                // Keeps the paint's link colour but drops the underline.
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        };
        // Covers pStart up to pStart + privacyLabel.length(), 7 to 13, which is exactly the
        // privacy label. EXCLUSIVE_INCLUSIVE makes text inserted right at the end join the span.
        spanned.setSpan(clickPrivacy, pStart, pStart + privacyLabel.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // 服务条款点击
        ClickableSpan clickAgreement = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openUrl(AppInfo.getUserAgreementUrl());
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        };
        // The terms span runs from aStart to the end of the text, 14 to 20, because the terms
        // label is the last part.
        spanned.setSpan(clickAgreement, aStart, full.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // 点击文本颜色
        spanned.setSpan(new ForegroundColorSpan(Color.BLUE), pStart, pStart + privacyLabel.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spanned.setSpan(new ForegroundColorSpan(Color.BLUE), aStart, full.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // 应用到 CheckBox
        agreeBox.setText(spanned);
        // LinkMovementMethod is what lets the ClickableSpans receive taps inside the checkbox
        // text; without it they would not react.
        agreeBox.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
        setupEdgeToEdge();
        // Both fields share one watcher, which re-reads both inputs, so an edit in either one
        // updates the button.
        accountInput.addTextChangedListener(inputWatcher);
        passwordInput.addTextChangedListener(inputWatcher);
        // Disabled until both fields hold text; after that the watcher toggles it.
        loginButton.setEnabled(false);
    }

    /**
     * Only onTextChanged does work; the other two callbacks are empty.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The account is trimmed, so whitespace-only input keeps the button disabled. The
            // password is checked untrimmed, so a password of only spaces enables the button and
            // is then refused by attemptLogin.
            String userAccount = accountInput.getText().toString().trim();
            String userPwd = passwordInput.getText().toString();
            if (TextUtils.isEmpty(userAccount) || TextUtils.isEmpty(userPwd)) {
                loginButton.setEnabled(false);
            } else {
                loginButton.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Sets the decor background. Below API 35 it returns right after that; from API 35 on it pads
     * the decor view by the status-bar top inset and the navigation-bar bottom inset.
     */
    private void setupEdgeToEdge() {
        View decor = getWindow().getDecorView();
        decor.setBackgroundColor(getColor(com.cymero.sdk.R.color.window_background));
        if (Build.VERSION.SDK_INT < 35) return;
        ViewCompat.setOnApplyWindowInsetsListener(decor, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat windowInsets) {
                Insets statusInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
                Insets navigationInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
                // Only top and bottom padding are set, and side insets are ignored. The insets are
                // returned unchanged, so they are still passed on.
                view.setPadding(0, statusInsets.top, 0, navigationInsets.bottom);
                return windowInsets;
            }
        });
    }

    /**
     * Builds the same clickable agreement text as onInit for the dialog. Here the privacy span end
     * uses a fixed 6, the length of the six-character privacy label, which gives 7 to 13.
     */
    private SpannableString buildAgreementText() {
        String text ="我已阅读并同意" + "《隐私政策》" + "和" + "《服务条款》";
        int pStart = text.indexOf("《隐私政策》");
        int aStart = text.indexOf("《服务条款》");
        SpannableString spanString = new SpannableString(text);
        // 隐私政策点击
        ClickableSpan clickPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openUrl(AppInfo.getPrivacyUrl());
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        };
        spanString.setSpan(clickPrivacy, pStart, pStart +6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // 服务条款点击
        ClickableSpan clickAgreement = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openUrl(AppInfo.getUserAgreementUrl());
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        };
        spanString.setSpan(clickAgreement, aStart, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // 隐私政策、服务条款文本颜色
        spanString.setSpan(new ForegroundColorSpan(Color.BLUE), pStart, pStart +6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spanString.setSpan(new ForegroundColorSpan(Color.BLUE), aStart, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return  spanString;
    }

    /**
     * Returns true when the box is checked. Otherwise it shows the dialog and returns false, so
     * attemptLogin stops and the dialog's confirm button restarts the login.
     */
    private boolean isAgreementChecked() {
        if (agreeBox.isChecked()) {
            return true;
        }

        showAgreementDialog();
        return false;
    }

    private void showAgreementDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView message = new TextView(this);
        // These padding values are raw pixels, not dp.
        message.setPadding(32, 64, 32, 0);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        message.setText(buildAgreementText());
        message.setMovementMethod(LinkMovementMethod.getInstance());
        builder.setView(message);
        // Confirming checks the box and calls onLoginClick again. That reruns every check in
        // attemptLogin, and this time the agreement check passes.
        builder.setPositiveButton("确定", (dialog, which) -> {
            agreeBox.setChecked(true);
            onLoginClick();
        });
        // Cancel leaves the box unchecked, so the next attempt shows the dialog again.
        builder.setNegativeButton("取消", (dialog, which) -> dialog.cancel());
        builder.create().show();
    }

    /**
     * Checks run in order: empty phone, empty password, a space in the password, agreement, then
     * network. The first failure shows a toast, or the dialog, and stops. Unlike the watcher, the
     * phone is not trimmed here and is sent as typed.
     */
    private void attemptLogin() {
        String account = accountInput.getText().toString();
        String pwd = passwordInput.getText().toString();
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (pwd.contains(" ")) {
            Toast.makeText(this, "密码不能包含空格", Toast.LENGTH_SHORT).show();
            return;
        }
        // Placed after the field checks, so the dialog only appears for input that passed them.
        if (!isAgreementChecked()) {
            return;
        }
        if (!isNetworkAvailable()) {
            Toast.makeText(this, "网络不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        hideKeyboard(passwordInput);
        loginWithPhone(account, pwd);
    }

    private void loginWithPhone(String phone, String pwd) {
        // Loading is set before the asynchronous call, so the window ignores taps and a second
        // request cannot be started until a result task calls setLoading(false).
        setLoading(true);
        // The LoginCallback carries phone and pwd so that LoginSuccessTask can store them in
        // UserProfile.
        EvneLixManager.getInstance().loginByPhone(phone, pwd, "tl2k_android",
                new LoginCallback(TL_LoginActivity.this, phone, pwd));
    }

    private void onLoginClick() {
        attemptLogin();
    }

    /**
     * Second login step, called by LoginSuccessTask with the account and token from the login
     * result. The token is passed to TalkManager.login as the password and kept in the password
     * field. Loading stays on until event 3.
     */
    final void saveAndLogin(String account, String pwd) {
        hideKeyboard(passwordInput);
        setLoading(true);
        this.account = account;
        this.password = pwd;
        TalkManager.getInstance().login(account, pwd);
    }

    // 消息通知
    @Subscribe
    public void onEvents(EventMessage msg) {
        // Only what == 3 is handled. It hides the spinner, saves the kept account, the token and
        // companyCode in UserProfile, posts an EventMessage with what 23, and finishes the screen.
        // Other values are ignored.
        switch (msg.what) {
            case 3:
                setLoading(false);
                UserProfile.getInstance().setCredentials(account,	password, companyCode);
                EventBus.getDefault().post(new EventMessage(23, 0, 0, null));
                finish();
                break;
        }
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the whole window ignore touches while loading, and the false branch
     * clears it. Every path that sets true needs a later false call, or the screen stays frozen.
     */
    final void setLoading(boolean loading) {
        if (loading) {
            loadingBar.setVisibility(View.VISIBLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            loadingBar.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    private void openRegister() {
        Intent intent = new Intent(this, TL_RegisterActivity.class);
        // Request code 1001 is matched in onActivityResult.
        startActivityForResult(intent, 1001);
    }

    private void openForgetPassword() {
        Intent intent = new Intent(this, TL_ForgetPwdActivity.class);
        // Request code 1002 is matched in onActivityResult.
        startActivityForResult(intent, 1002);
    }

    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // If no installed app can handle the ACTION_VIEW intent, startActivity throws
        // ActivityNotFoundException.
        startActivity(intent);
    }

    public void hideKeyboard(View view) {
        InputMethodManager systemService = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        systemService.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void showKeyboard(View view) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A RESULT_OK from either screen with non-empty phone and pwd extras logs in with them.
        // This skips the field, agreement and network checks in attemptLogin.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            String phone = intent.getStringExtra("phone");
            String pwd = intent.getStringExtra("pwd");
            if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(pwd)) {
                loginWithPhone(phone, pwd);
            }
            return;
        }
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            String phone = intent.getStringExtra("phone");
            String pwd = intent.getStringExtra("pwd");
            if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(pwd)) {
                loginWithPhone(phone, pwd);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.loginButton) {
            onLoginClick();
        } else if (v.getId() == R.id.registerButton) {
            openRegister();
        } else if (v.getId() == R.id.forgetbtn) {
            openForgetPassword();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes this activity from ActivityStack before the base cleanup.
        ActivityStack.getInstance().remove(this);
        super.onDestroy();
    }

    @Override
    protected void onNavigationClick() {
        onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // On the back key's down action, it starts the home screen and then kills this app's
        // process instead of going back. Any other key goes to the base handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        return super.onKeyDown(keyCode, keyEvent);
    }
}
