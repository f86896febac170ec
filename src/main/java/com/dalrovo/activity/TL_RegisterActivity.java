/*
 * Drives the sign-up screen. One shared watcher enables the register button only while all five
 * text fields hold text. A send-code request locks the code button for 60 seconds. An optional
 * avatar is picked from the gallery, size-checked, shown and uploaded, so that the server path it
 * returns can go along with the register call. Avatar picking runs through a permission launcher
 * and an image-picker launcher, both registered as fields. Each network call first checks
 * isNetworkAvailable() and blocks touches while it runs, and both of its callbacks lift the block.
 * On success the phone and password go back to the caller as the activity result before the screen
 * closes.
 */
package com.dalrovo.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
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

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ContentLoadingProgressBar;

import com.bumptech.glide.Glide;
import com.dalrovo.tourling_for_work.R;
import com.makeramen.roundedimageview.RoundedImageView;
import com.evnelix.api.ITLCallback;
import com.evnelix.api.EvneLixManager;
import com.evnelix.api.net.bean.UploadAvatarBean;
import com.evnelix.api.net.bean.UserBean;

import app.core.InputValidator;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TL_RegisterActivity extends BaseActivity implements View.OnClickListener {

    private ContentLoadingProgressBar progressBar;

    private RoundedImageView avatarView;

    private EditText phoneInput;

    private EditText codeInput;

    private TextView getCodeButton;

    private EditText usernameInput;

    private EditText pwdInput;

    private EditText confirmPwdInput;

    private TextView registerButton;

    // 上传成功后服务器返回的头像路径
    private String avatarPath;

    /**
     * Each flag records what its field currently shows. A toggle handler reads the old value to
     * choose the new display and only then flips the flag, so flag and field stay in step.
     */
    private boolean pwdVisible = false;
    private boolean confirmPwdVisible = false;
    private ImageButton toggleButton;
    private ImageButton toggleConfirmPwdButton;


    /**
     * Masks both password fields so the initial false visibility flags match what the fields
     * display.
     */
    @Override
    protected void onReady() {
        pwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    protected int getToolbarId() {
        return R.id.register_toolbar;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.register_title);
    }

    /**
     * One watcher instance serves all five fields, so any edit re-reads every field, not just the
     * one that changed. Only the password is trimmed here: a password of only spaces keeps the
     * button off, while a nickname of only spaces still counts as filled.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String userName = usernameInput.getText().toString();
            String pwdStr = pwdInput.getText().toString().trim();
            String phoneNumber = phoneInput.getText().toString();
            String code = codeInput.getText().toString();
            String confirmPwd = confirmPwdInput.getText().toString();

            if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(pwdStr) && !TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(code) && !TextUtils.isEmpty(confirmPwd)) {
                registerButton.setEnabled(true);

            }else{
                registerButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        progressBar = findViewById(R.id.register_progress);
        avatarView = findViewById(R.id.useravatar);
        phoneInput = findViewById(R.id.register_phone);
        codeInput = findViewById(R.id.register_code);
        getCodeButton = findViewById(R.id.register_get_code);
        usernameInput = findViewById(R.id.username);
        pwdInput = findViewById(R.id.register_pwd);
        confirmPwdInput = findViewById(R.id.register_new_pwd);
        registerButton = findViewById(R.id.register_btn);

        getCodeButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        toggleButton = findViewById(R.id.toggle_button);
        toggleConfirmPwdButton = findViewById(R.id.toggle_button2);

        // Bound method references send each toggle button to its own handler rather than through
        // onClick.
        toggleButton.setOnClickListener(this::onPwdToggleClick);
        toggleConfirmPwdButton.setOnClickListener(this::onConfirmPwdToggleClick);

        // Attaching the watcher does not run it, which is why the register button is disabled
        // explicitly a few lines below until the first edit.
        phoneInput.addTextChangedListener(textWatcher);
        codeInput.addTextChangedListener(textWatcher);
        usernameInput.addTextChangedListener(textWatcher);
        pwdInput.addTextChangedListener(textWatcher);
        confirmPwdInput.addTextChangedListener(textWatcher);


        showLoading(false);
        registerButton.setEnabled(false);
        // setFilters replaces the whole filter array, so SymbolFilter becomes the only input
        // filter on the nickname field.
        usernameInput.setFilters(new InputFilter[]{new SymbolFilter()});
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id for the three views that registered this activity as their click
        // listener.
        int id = v.getId();
        if (id == R.id.register_get_code) {//获取验证码
            sendSmsCode();
        } else if (id == R.id.register_btn) {//注册
            register();
        } else if (id == R.id.useravatar) {//用户头像
            chooseAvatar();
        }
    }


    //获取验证码
    private void sendSmsCode() {
        hideKeyboardAsync();
        String phoneNumber = phoneInput.getText().toString().trim();

        // Only the trimmed length is checked here, so any 11 characters pass this step.
        if (TextUtils.isEmpty(phoneNumber)) {
            Toast.makeText(TL_RegisterActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        } else if (phoneNumber.length() != 11) {
            Toast.makeText(TL_RegisterActivity.this, "请输入正确手机号", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isNetworkAvailable()) {
            Toast.makeText(TL_RegisterActivity.this, "网络不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        showLoading(true);
        EvneLixManager.getInstance().sendSms(phoneNumber, 1, new ITLCallback<String>() {
            @Override
            public void onSuccess(String data) {
                showLoading(false);
                // On success the button is greyed out and disabled, so no second request can
                // start. resetCodeButton then runs 60000 ms (60 s) later through the button's
                // handler to restore it.
                getCodeButton.setEnabled(false);
                getCodeButton.setTextColor(Color.GRAY);
                getCodeButton.postDelayed(TL_RegisterActivity.this::resetCodeButton, 60000);
                Toast.makeText(getBaseContext(), "验证码已发送至您的手机，60秒内有效，请及时查看", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFail(int code, String message) {
                showLoading(false);
                // On failure the button is re-enabled at once so the user can retry without
                // waiting.
                getCodeButton.setEnabled(true);
                getCodeButton.setTextColor(getResources().getColor(R.color.main_color));
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void resetCodeButton() {
        getCodeButton.setEnabled(true);
        getCodeButton.setTextColor(getResources().getColor(R.color.main_color));
    }

    /**
     * Whichever branch runs, pickImage is reached on a grant: directly when the permission is
     * already held, or from permissionLauncher's callback.
     */
    private void chooseAvatar() {
        if (!hasStoragePermission()) {
            requestStoragePermission();
        } else {
            pickImage();
        }
    }

    /**
     * API 33 (TIRAMISU) and above use the media-specific image permission, and older releases use
     * the external storage read. requestStoragePermission uses the same split, so the check and
     * the request always name the same permission.
     */
    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return hasPermission(this, Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            return hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * API 33 and above open the system photo picker, and older releases open the gallery content
     * URI. Both results arrive in pickImageLauncher.
     */
    private void pickImage() {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        intent.setType("image/*");
        pickImageLauncher.launch(intent);
    }

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity is started. Launching them later from click handlers is then
     * allowed.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    pickImage();
                } else {
                    showPermissionDeniedDialog();
                }
            });

    private final ActivityResultLauncher<Intent> pickImageLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        // The chosen URI is queried for its file path and size columns. The path
                        // feeds both the Glide preview and the upload, which needs a File.
                        Uri selectedImageUri = data.getData();

                        // 获取图片的文件路径
                        String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE};
                        if (selectedImageUri != null) {
                            Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                            if (cursor != null) {
                                boolean hasRow = cursor.moveToFirst();
                                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                int columnSizeIndex = cursor.getColumnIndex(filePathColumn[1]);
                                // An empty result or a missing column gives nothing to read.
                                if (!hasRow || columnIndex < 0 || columnSizeIndex < 0) {
                                    cursor.close();
                                    return;
                                }

                                String imagePath = cursor.getString(columnIndex);
                                // The size bound below is 10 * 1024 * 1024 = 10,485,760 bytes and
                                // is strict. A file of exactly that size gets the too-large toast,
                                // and nothing is previewed or uploaded.
                                long imageSize = cursor.getLong(columnSizeIndex);

                                // 使用Glide加载图片并显示在ImageView中
                                if (imageSize < 1024 * 1024 * 10) {
                                    // The preview appears before the upload result is known. If
                                    // the upload then fails, avatarPath keeps its earlier value.
                                    Glide.with(getBaseContext())
                                            .load(imagePath)
                                            .into(avatarView);
                                    uploadAvatar(imagePath);
                                } else {
                                    Toast.makeText(getBaseContext(), "图片太大，图片不得大于10 M", Toast.LENGTH_SHORT).show();
                                }
                                // The cursor is closed on both the accepted and the too-large
                                // path.
                                cursor.close();
                            }
                        }
                    }
                }
            });

    /**
     * Shown after a denied request. The positive button opens this app's settings page, where the
     * permission can be granted; a later tap on the avatar then finds it held.
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("没有存储权限");
        builder.setMessage("请在设置中打开途聆的相册权限");
        builder.setPositiveButton("确定", this::openAppSettings);
        builder.setNegativeButton("取消", TL_RegisterActivity::dismissDialog);
        builder.show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The "package:" scheme plus this package name targets this app's details page rather than the
     * general settings list.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    /**
     * Checks run in field order and stop at the first failure with a toast. Nothing is sent unless
     * every check passes and isNetworkAvailable() is true.
     */
    private void register() {
        // The password is trimmed but the confirmation is not. With "abcd1234 " typed in both
        // fields, the password becomes "abcd1234" and passes, while the confirmation fails the
        // space check.
        String userNameStr = usernameInput.getText().toString().trim();
        String pwdStr = pwdInput.getText().toString().trim();
        String phoneNumber = phoneInput.getText().toString();
        String code = codeInput.getText().toString().trim();
        String confirmPwd = confirmPwdInput.getText().toString();

        if (TextUtils.isEmpty(phoneNumber)) {
            Toast.makeText(TL_RegisterActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        } else if (phoneNumber.length() != 11) {
            Toast.makeText(TL_RegisterActivity.this, "请输入正确手机号", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(code)) {
            Toast.makeText(TL_RegisterActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(userNameStr)) {
            Toast.makeText(TL_RegisterActivity.this, "请输入昵称", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!InputValidator.isValidName(userNameStr)) {
            Toast.makeText(TL_RegisterActivity.this, "昵称必须只包含汉字，数字和字母，并且长度10位以内", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(pwdStr)) {
            Toast.makeText(TL_RegisterActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        } else if (pwdStr.length() < 8) {
            Toast.makeText(TL_RegisterActivity.this, "请输入8位或8位以上密码", Toast.LENGTH_SHORT).show();
            return;
        } else if (pwdStr.contains(" ")) {
            Toast.makeText(TL_RegisterActivity.this, "密码不能包含空格", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(confirmPwd)) {
            Toast.makeText(TL_RegisterActivity.this, "请再次输入密码", Toast.LENGTH_SHORT).show();
            return;
        } else if (confirmPwd.contains(" ")) {
            Toast.makeText(TL_RegisterActivity.this, "密码不能包含空格", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!confirmPwd.equals(pwdStr)) {
            Toast.makeText(TL_RegisterActivity.this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isNetworkAvailable()) {
            Toast.makeText(TL_RegisterActivity.this, "网络不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        hideKeyboardAsync();
        showLoading(true);
        // avatarPath holds whatever the last finished upload stored, or null if none has finished.
        // This call does not wait for an upload still in flight.
        EvneLixManager.getInstance().register(phoneNumber, pwdStr, avatarPath, userNameStr, code, new ITLCallback<UserBean>() {
            @Override
            public void onSuccess(UserBean data) {
                showLoading(false);
                Toast.makeText(getBaseContext(), "注册成功", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(TL_RegisterActivity.this, TL_LoginActivity.class);
                intent.putExtra("phone", phoneNumber);
                intent.putExtra("pwd", pwdStr);
                // setResult must come before finish() for the caller to receive the phone and pwd
                // extras. The intent is returned, not started, so its target class does not launch
                // anything.
                setResult(RESULT_OK, intent);
                TL_RegisterActivity.this.finish();
            }

            @Override
            public void onFail(int code, String message) {
                showLoading(false);
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * On success only the server-side path is kept in avatarPath, for the later register call. On
     * failure avatarPath keeps its previous value.
     */
    private void uploadAvatar(String filePath) {
        if (!isNetworkAvailable()) {
            Toast.makeText(TL_RegisterActivity.this, "网络不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        showLoading(true);
        EvneLixManager.getInstance().uploadAvatar(new File(filePath), new ITLCallback<UploadAvatarBean>() {
            @Override
            public void onSuccess(UploadAvatarBean data) {
                showLoading(false);
                avatarPath = data.getFilePath();
            }

            @Override
            public void onFail(int code, String message) {
                showLoading(false);
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Rejects an insertion as a whole. Returning "" drops every character of the inserted chunk,
     * not just the offending one, while returning null keeps the chunk as typed. For example,
     * pasting "a+b" inserts nothing because '+' is a math symbol outside the allowed categories,
     * while "a-b" is kept because '-' is punctuation.
     */
    public class SymbolFilter implements InputFilter {
        private Pattern disallowedPattern;

        public SymbolFilter() {
            // 正则表达式，匹配字母、标记、数字、标点、分隔符和空白之外的字符（如符号、表情）
            disallowedPattern = Pattern.compile("[^\\p{L}\\p{M}\\p{N}\\p{P}\\p{Z}\\p{Cf}\\p{Cs}\\s]");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // A null source is let through unchanged by returning null.
            if (source == null) {
                return null;
            }

            // 将输入的CharSequence转换为String
            String input = source.toString();

            // 检查输入是否包含不允许的特殊符号
            Matcher matcher = disallowedPattern.matcher(input);
            if (matcher.find()) {
                return "";
            }

            return null; // 接受输入
        }
    }


    /**
     * FLAG_NOT_TOUCHABLE makes the window ignore touches while a request runs, so no second click
     * can start another call. Every callback calls showLoading(false) to clear it; any path that
     * skipped that call would leave the screen untouchable.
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
        // The toolbar navigation arrow behaves exactly like the back key.
        this.onBackPressed();
    }

    // 切换密码的可见性
    private void onPwdToggleClick(View view) {
        // The order matters: togglePwdVisible reads the old flag to choose the new state, and only
        // then does the flag flip. Starting from false, the field switches to plain text with the
        // ic_visibility icon, and the flag becomes true.
        togglePwdVisible();
        pwdVisible = !pwdVisible;
    }

    // 切换确认密码的可见性
    private void onConfirmPwdToggleClick(View view) {
        // Same read-then-flip order as the password toggle, applied to the confirmation field.
        toggleConfirmPwdVisible();
        confirmPwdVisible = !confirmPwdVisible;
    }


    // 方法：切换密码输入框可见性
    private void togglePwdVisible() {
        if (pwdVisible) {
            pwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            toggleButton.setImageResource(R.drawable.ic_visibility_off); // 设置为隐藏密码的图标
        } else {
            pwdInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            toggleButton.setImageResource(R.drawable.ic_visibility); // 设置为显示密码的图标
        }
        // Puts the cursor at the end of the text after the display swap, so typing continues after
        // the last character.
        pwdInput.setSelection(pwdInput.getText().length());
    }

    // 方法：切换确认密码输入框可见性
    private void toggleConfirmPwdVisible() {
        if (confirmPwdVisible) {
            confirmPwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            toggleConfirmPwdButton.setImageResource(R.drawable.ic_visibility_off); // 设置为隐藏密码的图标
        } else {
            confirmPwdInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            toggleConfirmPwdButton.setImageResource(R.drawable.ic_visibility); // 设置为显示密码的图标
        }
        // Puts the cursor back at the end after the display swap, as for the password field.
        confirmPwdInput.setSelection(confirmPwdInput.getText().length());
    }
}
