/*
 * Each of the two status lines has a clickable text. A tap acts only when its setting is still
 * off, and it opens the matching system screen through the one settingsLauncher. When the user
 * returns from either screen, refreshStatus reads both states again and restyles both texts.
 * onReady runs the same refresh for the first display.
 */
package com.dalrovo.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.cymero.sdk.R;

/**
 * Shows whether battery optimization is ignored and notifications are enabled, and links to the
 * system screens that change them. The unqualified R here is com.cymero.sdk.R, used only for the
 * grey color, so app resources are named in full.
 */
public class TL_SettingsBackgroundActivity extends BaseActivity {
    /**
     * openSettingsView and openNotifyView are the clickable actions, and the two status views show
     * the text for the current state.
     */
    TextView openSettingsView;
    TextView openNotifyView;
    TextView batteryStatusView;
    TextView notifyStatusView;
    /**
     * Does nothing when the exemption is already granted. refreshStatus also disables the view in
     * that state.
     */
    private void onBatteryClick(View v){
        if(!isBatteryOptimizationIgnored()) {
            requestIgnoreBatteryOptimization();
        }
    }
    private void onNotifyClick(View v){
        if(!isNotificationEnabled()){
            openNotificationSettings();
        }
    }
    private void onSettingsResult(ActivityResult result){
        refreshStatus();
    }
    /**
     * Both system screens return through this launcher, and the result itself is ignored; only the
     * states read again in refreshStatus count.
     */
    private final ActivityResultLauncher settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),result->{onSettingsResult(result);});
    @Override
    protected int getLayoutId() {
        return com.dalrovo.tourling_for_work.R.layout.activity_background;
    }

    private void requestIgnoreBatteryOptimization() {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The package URI tells the system dialog which app to exempt.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        settingsLauncher.launch(intent);
    }
    private void openNotificationSettings() {
        Intent intent = new Intent();
        // Both branches use the same action. API 26 and above pass the package through
        // EXTRA_APP_PACKAGE; older versions pass the package name and uid under plain string keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);
        }
        settingsLauncher.launch(intent);
    }

    private boolean isNotificationEnabled() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager.areNotificationsEnabled();
    }

    private boolean isBatteryOptimizationIgnored() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    @Override
    protected String getTitleText() {
        return "系统设置";
    }

    @Override
    protected int getToolbarId() {
        return com.dalrovo.tourling_for_work.R.id.m_toolbar;
    }

    @Override
    protected void onNavigationClick() {
        onBackPressed();
    }
    /**
     * Called on first display and after every return from settings. For each setting, on means a
     * disabled grey action and an "on" label, and off means an enabled main-color action and an
     * "off" label.
     */
    private void refreshStatus() {
        if (isBatteryOptimizationIgnored()) {
            openSettingsView.setEnabled(false);
            openSettingsView.setTextColor(getColor(R.color.grey));
            batteryStatusView.setText("(已优化)");
        } else {
            openSettingsView.setEnabled(true);
            openSettingsView.setTextColor(getColor(com.dalrovo.tourling_for_work.R.color.main_color));
            batteryStatusView.setText("(未优化)");
        }

        if (isNotificationEnabled()) {
            openNotifyView.setEnabled(false);
            openNotifyView.setTextColor(getColor(R.color.grey));
            notifyStatusView.setText("(已打开)");
        } else {
            openNotifyView.setEnabled(true);
            openNotifyView.setTextColor(getColor(com.dalrovo.tourling_for_work.R.color.main_color));
            notifyStatusView.setText("(未打开)");
        }
    }

    @Override
    protected void onReady(){
        // The base class's onReady runs before the status views are filled.
        super.onReady();
        refreshStatus();
    }
    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        openSettingsView = findViewById(com.dalrovo.tourling_for_work.R.id.open_settings);
        openNotifyView = findViewById(com.dalrovo.tourling_for_work.R.id.open_notify);
        batteryStatusView = findViewById(com.dalrovo.tourling_for_work.R.id.battery_status);
        notifyStatusView = findViewById(com.dalrovo.tourling_for_work.R.id.notify_status);
        openSettingsView.setOnClickListener(v->onBatteryClick(v));
        openNotifyView.setOnClickListener(v->onNotifyClick(v));
    }
}
