/*
 * Runs the change-password form. Three masked fields share one watcher, which enables the commit
 * button only while all three hold text. submitChange validates the fields in a fixed order before
 * calling changePassword, and the window ignores touches while the request runs. Success closes
 * the screen, and a 401 failure posts an EventMessage on the default EventBus and closes it as
 * well. Each field has a visibility toggle whose flag is read before it flips, so the flag matches
 * what the field shows.
 */
package com.dalrovo.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.ContentLoadingProgressBar;

import com.dalrovo.tourling_for_work.R;
import com.evnelix.api.ITLCallback;
import com.evnelix.api.EvneLixManager;

import app.core.EventMessage;

import org.greenrobot.eventbus.EventBus;

public class TL_ResetPwdActivity extends BaseActivity implements View.OnClickListener {
    private ContentLoadingProgressBar progressBar;

    private EditText oldPwdInput;

    private EditText newPwdInput;

    private EditText confirmPwdInput;

    private TextView commitButton;

    private boolean oldPwdVisible = false;
    private boolean newPwdVisible = false;
    private boolean confirmPwdVisible = false;
    private ImageButton oldPwdToggleButton;
    private ImageButton newPwdToggleButton;
    private ImageButton confirmPwdToggleButton;


    /**
     * Masks all three fields so the false visibility flags match what the fields display.
     */
    @Override
    protected void onReady() {
        oldPwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        newPwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    protected String getTitleText() {
        return "修改密码";
    }

    @Override
    protected int getToolbarId() {
        return R.id.register_toolbar;
    }

    /**
     * Only the old password is trimmed here. An old password of only spaces keeps the button
     * disabled, while the new and confirmation fields count any character.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String newPwd = newPwdInput.getText().toString();
            String confirmPwd = confirmPwdInput.getText().toString();
            String oldPwd = oldPwdInput.getText().toString().trim();

            if (!TextUtils.isEmpty(oldPwd) && !TextUtils.isEmpty(newPwd) && !TextUtils.isEmpty(confirmPwd)) {
                commitButton.setEnabled(true);
            } else {
                commitButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_reset_pwd;
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        progressBar = findViewById(R.id.register_progress);
        oldPwdInput = findViewById(R.id.old_pwd);
        confirmPwdInput = findViewById(R.id.confirm_new_pwd);
        newPwdInput = findViewById(R.id.new_pwd);
        commitButton = findViewById(R.id.forget_commit_btn);

        progressBar.setVisibility(View.GONE);
        commitButton.setOnClickListener(this);
        progressBar.setVisibility(View.GONE);

        oldPwdToggleButton = findViewById(R.id.toggle_button);
        newPwdToggleButton = findViewById(R.id.toggle_button2);
        confirmPwdToggleButton = findViewById(R.id.toggle_button3);

        oldPwdToggleButton.setOnClickListener(this::onOldPwdToggleClick);
        newPwdToggleButton.setOnClickListener(this::onNewPwdToggleClick);
        confirmPwdToggleButton.setOnClickListener(this::onConfirmPwdToggleClick);

        // Attaching the watcher does not run it, so the commit button is disabled explicitly at
        // the end of onInit.
        oldPwdInput.addTextChangedListener(textWatcher);
        confirmPwdInput.addTextChangedListener(textWatcher);
        newPwdInput.addTextChangedListener(textWatcher);

        commitButton.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.forget_commit_btn) {
            submitChange();
        }
    }

    //修改密码
    private void submitChange() {
        hideKeyboardAsync();
        String newPwd = newPwdInput.getText().toString();
        String confirmPwd = confirmPwdInput.getText().toString();
        String oldPwd = oldPwdInput.getText().toString().trim();

        // Checks stop at the first failure with a single toast. The new and confirmation values
        // are not trimmed, so leading or trailing spaces in them hit the space checks instead of
        // being removed.
        if (TextUtils.isEmpty(oldPwd)) {
            Toast.makeText(TL_ResetPwdActivity.this, "请输入旧密码", Toast.LENGTH_SHORT).show();
            return;
        } else if (TextUtils.isEmpty(newPwd)) {
            Toast.makeText(TL_ResetPwdActivity.this, "请输入新密码", Toast.LENGTH_SHORT).show();
            return;
        } else if (newPwd.contains(" ")) {
            Toast.makeText(TL_ResetPwdActivity.this, "密码不能包含空格", Toast.LENGTH_SHORT).show();
            return;
        } else if (TextUtils.isEmpty(confirmPwd)) {
            Toast.makeText(TL_ResetPwdActivity.this, "请输入确认密码", Toast.LENGTH_SHORT).show();
            return;
        } else if (confirmPwd.contains(" ")) {
            Toast.makeText(TL_ResetPwdActivity.this, "密码不能包含空格", Toast.LENGTH_SHORT).show();
            return;
        }

        // Both new values must be exactly 8 characters. "abcd1234" passes, while "abcd12345" (9)
        // or "abc123" (6) gets the same toast.
        if (confirmPwd.length() != 8 || newPwd.length() != 8) {
            Toast.makeText(TL_ResetPwdActivity.this, "请输入8位密码", Toast.LENGTH_SHORT).show();
            return;
        }

        // Comparing the old password with confirmPwd is the same as comparing it with newPwd,
        // because the branch above already required those two to match. If old, new and
        // confirmation are all "abcd1234", the same-password toast appears and nothing is sent.
        if (!newPwd.equals(confirmPwd)) {
            Toast.makeText(TL_ResetPwdActivity.this, "两次输入新密码不一致", Toast.LENGTH_SHORT).show();
        } else if (oldPwd.equals(confirmPwd)) {
            Toast.makeText(TL_ResetPwdActivity.this, "旧密码和新密码相同", Toast.LENGTH_SHORT).show();
        } else {
            if (!isNetworkAvailable()) {
                Toast.makeText(TL_ResetPwdActivity.this, "网络不可用", Toast.LENGTH_SHORT).show();
                return;
            }
            showLoading(true);

            // confirmPwd is sent as the new password, and at this point it equals newPwd.
            EvneLixManager.getInstance().changePassword(oldPwd, confirmPwd, new ITLCallback<String>() {
                @Override
                public void onSuccess(String data) {
                    showLoading(false);
                    TL_ResetPwdActivity.this.finish();
                    Toast.makeText(getBaseContext(), "修改成功", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFail(int code, String message) {
                    showLoading(false);
                    Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
                    // Code 401 posts an EventMessage, built from the arguments as they stand, to
                    // subscribers of the default EventBus and then closes the screen. Other
                    // failure codes leave the form open for another try.
                    if(code == 401){
                        EventBus.getDefault().post(new EventMessage(36, 0, 0, null));
                        TL_ResetPwdActivity.this.finish();
                    }
                }
            });
        }
    }

    /**
     * Same touch-blocking scheme as the register screen. Both changePassword callbacks call
     * showLoading(false) to lift it.
     */
    private void showLoading(boolean loading) {
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            );
        } else {
            progressBar.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    @Override
    protected void onNavigationClick() {
        this.onBackPressed();
    }

    // 切换旧密码的可见性
    private void onOldPwdToggleClick(View view) {
        // Read-then-flip order: toggleOldPwdVisible decides from the old flag, then the flag
        // records the new display.
        toggleOldPwdVisible();
        oldPwdVisible = !oldPwdVisible;
    }

    // 切换新密码的可见性
    private void onNewPwdToggleClick(View view) {
        toggleNewPwdVisible();
        newPwdVisible = !newPwdVisible;
    }

    // 切换确认密码的可见性
    private void onConfirmPwdToggleClick(View view) {
        toggleConfirmPwdVisible();
        confirmPwdVisible = !confirmPwdVisible;
    }

    // 方法：切换旧密码输入框可见性
    private void toggleOldPwdVisible() {
        if (oldPwdVisible) {
            oldPwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            oldPwdToggleButton.setImageResource(R.drawable.ic_visibility_off); // 设置为隐藏密码的图标
        } else {
            oldPwdInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            oldPwdToggleButton.setImageResource(R.drawable.ic_visibility); // 设置为显示密码的图标
        }
        // Moves the cursor to the end of the text after the display swap.
        oldPwdInput.setSelection(oldPwdInput.getText().length());
    }

    // 方法：切换新密码输入框可见性
    private void toggleNewPwdVisible() {
        if (newPwdVisible) {
            newPwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            newPwdToggleButton.setImageResource(R.drawable.ic_visibility_off); // 设置为隐藏密码的图标
        } else {
            newPwdInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            newPwdToggleButton.setImageResource(R.drawable.ic_visibility); // 设置为显示密码的图标
        }
        // Moves the cursor to the end of the text after the display swap.
        newPwdInput.setSelection(newPwdInput.getText().length());
    }

    // 方法：切换确认密码输入框可见性
    private void toggleConfirmPwdVisible() {
        if (confirmPwdVisible) {
            confirmPwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            confirmPwdToggleButton.setImageResource(R.drawable.ic_visibility_off); // 设置为隐藏密码的图标
        } else {
            confirmPwdInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            confirmPwdToggleButton.setImageResource(R.drawable.ic_visibility); // 设置为显示密码的图标
        }
        // Moves the cursor to the end of the text after the display swap.
        confirmPwdInput.setSelection(confirmPwdInput.getText().length());
    }
}
