/*
 * Account screen that fills the avatar, nickname and phone from the UserProfile singleton and
 * opens the avatar, password and account-deletion screens. It subscribes to EventBus, which
 * shouldRegisterEventBus asks BaseActivity to set up. Through it, a profile update redraws the
 * fields and a deletion closes the screen. Logout asks for confirmation, drops the cached talk
 * history, posts an event for another screen to act on, and finishes.
 */
package com.dalrovo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.dalrovo.tourling_for_work.R;

import app.core.EventMessage;
import app.core.TalkManager;
import app.core.UserProfile;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 账号: shows the user's avatar, nick and phone, and leads to changing the avatar and the password,
 * to deleting the account, and to logging out (event 41, which the home screen acts on).
 */
public class TL_AccountActivity extends BaseActivity {

    private ImageView avatarView;
    private TextView nickView;
    private TextView phoneView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_account;
    }

    @Override
    protected String getTitleText() {
        return "账号";
    }

    @Override
    protected int getToolbarId() {
        return R.id.m_toolbar;
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        // Views are looked up in onInit and first filled in onReady, so showUser always finds them
        // set.
        avatarView = findViewById(R.id.account_avatar);
        nickView = findViewById(R.id.account_nick);
        phoneView = findViewById(R.id.account_phone);
        findViewById(R.id.avatar_layout).setOnClickListener(v -> open(TL_AvatarActivity.class));
        findViewById(R.id.pwd_layout).setOnClickListener(v -> open(TL_ResetPwdActivity.class));
        findViewById(R.id.delete_layout).setOnClickListener(v -> open(TL_DeleteAccountActivity.class));
        findViewById(R.id.logout_btn).setOnClickListener(this::onLogoutClick);
    }

    @Override
    protected void onReady() {
        showUser();
    }

    @Override
    protected void onNavigationClick() {
        onBackPressed();
    }

    /**
     * Redraws from the profile singleton each time, so it serves both the first display and later
     * profile-change events.
     */
    private void showUser() {
        nickView.setText(UserProfile.getInstance().getNickName());
        phoneView.setText(UserProfile.getInstance().getPhone());
        // The text fields are set first; the image load is skipped for a destroyed activity
        // because Glide.with throws for one, which a late event could otherwise hit.
        if (isDestroyed()) return;
        // The default account icon stays in place until the thumbnail loads, and remains if the
        // load fails.
        Glide.with(this).load(UserProfile.getInstance().getAvatarThumb()).placeholder(R.drawable.baseline_account_circle_24).into(avatarView);
    }

    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
    }

    private void onLogoutClick(View v) {
        // Logout needs confirmation; the negative button only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定退出登录吗？");
        builder.setPositiveButton(getString(R.string.setting_about_confirm), (dialog, which) -> logout());
        builder.setNegativeButton(getString(R.string.setting_about_cancel), null);
        builder.show();
    }

    // the home screen clears the user and the engine's login on event 41 and opens the login
    private void logout() {
        // The cached voice history belongs to this user, so it is dropped before the logout event
        // goes out and before this screen closes.
        TalkManager.getInstance().clearHistoryCache();
        EventBus.getDefault().post(new EventMessage(41, 0, 0, null));
        finish();
    }

    /**
     * Event 23 re-reads the profile into the views; every code other than 23 and 24 is ignored.
     */
    @Subscribe
    public void onEvents(EventMessage msg) {
        switch (msg.what) {
            case 23:
                showUser();
                break;
            case 24:
                // account deleted
                finish();
                break;
        }
    }
}
