/*
 * Shows the single-trigger option as a switch that loads from UserProfile in onReady and saves
 * back on each tap.
 */
package com.dalrovo.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.dalrovo.tourling_for_work.R;

import app.core.UserProfile;

public class TL_SettingsRecordActivity extends BaseActivity {
    private SwitchCompat singleSwitch;
    /**
     * A click listener is used, so the setChecked in onReady does not write the loaded value back.
     */
    private void onSwitchClicked(View v){
        saveRecordMode();
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings_record;
    }

    @Override
    protected String getTitleText() {
        return "触发模式";
    }

    @Override
    protected int getToolbarId() {
        return R.id.m_toolbar;
    }

    @Override
    protected void onNavigationClick() {
        onBackPressed();
    }
    private void saveRecordMode(){
        boolean open = singleSwitch.isChecked();
        UserProfile.getInstance().setSingleTriggerOpen(open);
    }
    /**
     * Reads singleSwitch, which onInit sets, so this must run after onInit.
     */
    @Override
    protected void onReady(){
        boolean singleTrigger = UserProfile.getInstance().isSingleTriggerOpen();
         singleSwitch.setChecked(singleTrigger);
    }
    @Override
    protected void onInit(Bundle savedInstanceState) {
        singleSwitch = findViewById(R.id.single_switch);
        singleSwitch.setOnClickListener(v->onSwitchClicked(v));
    }
}
