/*
 * Lets a user reset a forgotten password with a phone number and an SMS code. Tapping the get-code
 * view checks the phone number and asks EvneLixManager to send an SMS. On success that view stays
 * locked for 60 seconds. Tapping commit checks all four fields in a fixed order and then calls
 * resetPassword on the same manager. Each request shows the progress bar until its callback runs,
 * and a successful reset hands the phone and new password back to the caller as a RESULT_OK intent
 * before the screen closes.
 */
package com.dalrovo.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.ContentLoadingProgressBar;

import com.dalrovo.tourling_for_work.R;
import com.evnelix.api.ITLCallback;
import com.evnelix.api.EvneLixManager;

public class TL_ForgetPwdActivity extends BaseActivity implements View.OnClickListener {
	
    private ContentLoadingProgressBar progressBar;
    private TextView commitButton;
	private EditText phoneInput;
	private EditText codeInput;
    private TextView getCodeButton;
	private EditText passwordInput;
	private EditText confirmPasswordInput;
    private ImageButton passwordToggle;
	/**
	 * Starts false, so the field is treated as masked. togglePasswordVisibility flips this flag
	 * after each switch, and confirmPasswordVisible does the same for the second field on its own.
	 */
	private boolean passwordVisible = false;
    private ImageButton confirmPasswordToggle;
	private boolean confirmPasswordVisible = false;
	
    @Override
    protected int getLayoutId() {
        return R.layout.activity_forget_pwd;
    }

    @Override
    protected String getTitleText() {
        return "忘记密码";
    }

    @Override
    protected int getToolbarId() {
        return R.id.register_toolbar;
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        progressBar = findViewById(R.id.register_progress);
        // Hidden at start; showProgress makes it visible only while a request is pending.
        progressBar.setVisibility(View.GONE);
        commitButton = findViewById(R.id.forget_commit_btn);
        commitButton.setOnClickListener(this);
        phoneInput = findViewById(R.id.register_phone);
        codeInput = findViewById(R.id.register_code);
        getCodeButton = findViewById(R.id.register_get_code);
        passwordInput = findViewById(R.id.register_pwd);
        confirmPasswordInput = findViewById(R.id.register_pwd2);
        getCodeButton.setOnClickListener(this);
        passwordToggle = findViewById(R.id.toggle_button);
        confirmPasswordToggle = findViewById(R.id.toggle_button2);
        // The eye buttons go straight to their own helpers, so onClick only ever sees the commit
        // and get-code views.
        passwordToggle.setOnClickListener(this::onPasswordToggle);
        confirmPasswordToggle.setOnClickListener(this::onConfirmPasswordToggle);
    }
	
	@Override
	public void onClick(View view)	
	{
        // Dispatches by view id; any other view routed here does nothing.
        if(view.getId() == R.id.forget_commit_btn){
            resetPassword();
        } else if(view.getId() == R.id.register_get_code){
            requestSmsCode();
        }
	}
	
	@Override
    protected void onNavigationClick() {
        onBackPressed();
    }

    private void resetPassword(){

		// The keyboard is dismissed first, even when a check below then fails.
		hideKeyboardAsync();
		
		// Every field is trimmed, so an input of only spaces counts as empty, and spaces around a
		// password are dropped before the length check and before sending.
		String password = passwordInput.getText().toString().trim();

		String phone = phoneInput.getText().toString().trim();

		String authCode = codeInput.getText().toString().trim();

		String password2 = confirmPasswordInput.getText().toString().trim();


		// The checks stop at the first failure with a single toast, so only one problem is
		// reported per tap.
		if (TextUtils.isEmpty(phone)) {

			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();

			return;
		}
        // Only the length is checked, not that the characters are digits: "1380013800" (10
        // characters) fails, while any 11-character string passes.
        if (phone.length() != 11) {
			Toast.makeText(this, "请输入正确手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(authCode)) {
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(password)) {
			Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
			return;
		}
		// The minimum of 8 applies after trimming: "abc12345" passes, but " abc1234 " trims to 7
		// characters and fails.
		if (password.length() < 8) {
			Toast.makeText(this, "请输入8位或8位以上密码", Toast.LENGTH_SHORT).show();

			return;
		}
		if (TextUtils.isEmpty(password2)) {
			Toast.makeText(this, "请再次输入密码", Toast.LENGTH_SHORT).show();

			return;
		}
		// The second field gets its own length check before the comparison, so a short
		// confirmation shows the length toast rather than the mismatch toast.
		if (password2.length() < 8) {
			Toast.makeText(this, "请输入8位或8位以上密码", Toast.LENGTH_SHORT).show();

			return;
		}
		if (!password.equals(password2)) {
			Toast.makeText(this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
			return;
		}
		// No request is sent unless isNetworkAvailable() returns true.
		if (!isNetworkAvailable()) {

			Toast.makeText(this, "网络不可用", Toast.LENGTH_SHORT).show();
			return;
		}
		// Every callback path below hides the bar again.
		showProgress(true);
        // tl api
        EvneLixManager.getInstance().resetPassword(phone, authCode, password, new ITLCallback() {
            @Override public void onFail(int code, String msg) {
                showProgress(false);
                // The message comes from the callback, and the form stays filled so the user can
                // try again.
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
            }
            @Override public void onSuccess(Object o) {
                onResetSuccess((String) o);
            }
            // Its msg argument is not used; the toast shows fixed text instead.
            public void onResetSuccess(String msg) {
                showProgress(false);
                Toast.makeText(getBaseContext(), "修改成功", Toast.LENGTH_SHORT).show();
                // The intent is only handed to setResult, not started. The activity that launched
                // this one receives the phone and pwd extras in its result handling.
                Intent i = new Intent(TL_ForgetPwdActivity.this, TL_LoginActivity.class);
                i.putExtra("phone", phone);
                i.putExtra("pwd", password);
                setResult(RESULT_OK, i);
                finish();
            }
        });
		
	}

    /**
     * Uses the same phone and network checks as resetPassword, but needs no code or password.
     */
    private void requestSmsCode(){

        hideKeyboardAsync();
        
        String phone = phoneInput.getText().toString().trim();

        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (phone.length() != 11) {
            Toast.makeText(this, "请输入正确手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isNetworkAvailable()) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        showProgress(true);
        // tl api
        EvneLixManager.getInstance().sendSms(phone, 2, new ITLCallback() {
            @Override public void onFail(int code, String msg) {
                showProgress(false);
                // After a failure the get-code view is enabled again in main_color so the user can
                // retry at once.
                getCodeButton.setEnabled(true);
                getCodeButton.setTextColor(getResources().getColor(R.color.main_color));
                Toast.makeText(TL_ForgetPwdActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
            @Override public void onSuccess(Object o) {
                onSmsSent((String) o);
            }
            public void onSmsSent(String msg) {
                showProgress(false);
                // After a success the view is disabled and greyed out. The delayed task runs on
                // the main thread 60000 ms (60 s) later to enable it again, which matches the
                // 60-second validity stated in the toast.
                getCodeButton.setEnabled(false);
                getCodeButton.setTextColor(Color.GRAY);
                getCodeButton.postDelayed(() -> {
                    getCodeButton.setEnabled(true);
                    getCodeButton.setTextColor(getResources().getColor(R.color.main_color));
                }, 60000);
                Toast.makeText(TL_ForgetPwdActivity.this, "验证码已发送至您的手机，60秒内有效，请及时查看", Toast.LENGTH_SHORT).show();
            }
        });
    }

	/**
	 * Adapters with the View signature that setOnClickListener needs for a method reference; the
	 * view argument is ignored.
	 */
	private void onPasswordToggle(View view) {
		togglePasswordVisibility();
	}

	private void onConfirmPasswordToggle(View view) {
		toggleConfirmPasswordVisibility();
	}

    /**
     * GONE rather than INVISIBLE, so the hidden bar takes no layout space.
     */
    private void showProgress(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * When the field is shown in plain text, this masks it with PasswordTransformationMethod;
     * otherwise it unmasks it with HideReturnsTransformationMethod, and the icon changes to match.
     * The flag flips only after the switch.
     */
    private void togglePasswordVisibility() {
        if (passwordVisible) {
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordToggle.setImageResource(R.drawable.ic_visibility_off);
        } else {
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            passwordToggle.setImageResource(R.drawable.ic_visibility);
        }
        passwordVisible = !passwordVisible;
        // Changing the transformation method can move the cursor, so it is put back at the end of
        // the text.
        passwordInput.setSelection(passwordInput.getText().length());
    }

    /**
     * Same pattern as togglePasswordVisibility, driven by its own flag, so the two fields can be
     * shown or hidden independently.
     */
    private void toggleConfirmPasswordVisibility() {
        if (confirmPasswordVisible) {
            confirmPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            confirmPasswordToggle.setImageResource(R.drawable.ic_visibility_off);
        } else {
            confirmPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            confirmPasswordToggle.setImageResource(R.drawable.ic_visibility);
        }
        confirmPasswordVisible = !confirmPasswordVisible;
        confirmPasswordInput.setSelection(confirmPasswordInput.getText().length());
    }
	
}
