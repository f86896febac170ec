/*
 * Lets the user turn location reporting on or off and shows the last known address. The switch
 * state is saved to UserProfile and mirrored in locationEnabled. Turning it on either starts
 * LocationHelper updates or first asks for permission with request code 600. A denial turns
 * everything back off and offers the app's settings page, and the return from that page decides
 * the state again from the permission. EventBus event 39 redraws the address.
 */
package com.dalrovo.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import com.dalrovo.tourling_for_work.R;

import app.core.EventMessage;
import app.core.LocationHelper;
import app.core.UserProfile;

import org.greenrobot.eventbus.Subscribe;

public class TL_SettingsLocationActivity extends BaseActivity {
    @Override
    protected boolean shouldRegisterEventBus() {
        // Needed so onEvents receives event 39, which redraws the address.
        return true;
    }
    /**
     * Mirrors the saved preference, and updateLocationText shows an address only while it is true.
     * It can be true while the switch shows off; see onInit.
     */
    private boolean locationEnabled;
    private LocationHelper locator;
    private SwitchCompat gpsSwitch;
    private TextView locationInfoView;
    private final ActivityResultLauncher settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),result->{onLocationSettingsResult(result);});
    /**
     * On return from the app's settings screen, the switch, the stored preference and the flag
     * are all derived again from whether permission is held.
     */
    private void onLocationSettingsResult(ActivityResult result) {
        if (!locator.hasLocationPermission()) {
            gpsSwitch.setChecked(false);
            UserProfile.getInstance().setLocationOpen(false);
            locationEnabled = false;
            locator.stopUpdates();
            locationInfoView.setText("");
            locator.stopUpdates();
        }else {
            locationEnabled = true;
            gpsSwitch.setChecked(true);
            UserProfile.getInstance().setLocationOpen(true);
            locator.startUpdates();
        }
    }
    private void requestLocationPermission(){
        // Request code 600 is the value onRequestPermissionsResult checks for.
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},600);
    }

    /**
     * The address is shown only when reporting is on and the address is non-empty; otherwise the
     * text is cleared. Event 39 passes refresh false, so a redraw never starts updates, while
     * onInit passes true.
     */
    private void updateLocationText(boolean refresh){
        String text = locator.getAddress();
        if(locationEnabled && !TextUtils.isEmpty(text)) {
            String info = "当前位置信息：\n\n"
                    + text;
            locationInfoView.setText(info);
        }else {
            locationInfoView.setText("");
            if(refresh){
                locator.startUpdates();
            }
        }
    }
    /**
     * The preference and the flag are saved before the permission is known. If the user denies it,
     * onRequestPermissionsResult sets both back to false.
     */
    private void onLocationSwitchToggled(){
        boolean enabled = gpsSwitch.isChecked();
        UserProfile.getInstance().setLocationOpen(enabled);
        locationEnabled = enabled;
        if(enabled){
            if(!locator.hasLocationPermission()){
                requestLocationPermission();
            }else {
                locator.startUpdates();
            }
        }else {
            locator.stopUpdates();
            locationInfoView.setText("");
        }
    }
    /**
     * A click listener is used instead of a checked-change listener, so the programmatic
     * setChecked calls in this class do not run the toggle logic again.
     */
    private void onSwitchClick(View v){
        onLocationSwitchToggled();
    }
    /**
     * "Later" only closes the dialog. The state was already set to off before the dialog is shown.
     */
    public void showLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("开启位置服务");
        builder.setMessage("本应用需要开启位置服务，是否去设置界面开启位置服务？");
        builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The app's own settings page, where the denied location permission can be granted.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                settingsLauncher.launch(intent);
            }
        });
        builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }
    @Subscribe
    public void onEvents(EventMessage msg){
        // Only event 39 is handled, as a redraw without restarting updates; other values are
        // ignored.
        switch (msg.what){
            case 39:
                updateLocationText(false);
                break;
        }
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_location;
    }

    @Override
    protected String getTitleText() {
        return "位置上报";
    }

    @Override
    protected int getToolbarId() {
        return R.id.m_toolbar;
    }

    @Override
    protected void onNavigationClick() {
        onBackPressed();
    }
    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        gpsSwitch = findViewById(R.id.gps_switch);
        locationInfoView = findViewById(R.id.location_title);
        gpsSwitch.setOnClickListener(v->onSwitchClick(v));
        locationEnabled = UserProfile.getInstance().isLocationOpen();
        locator = new LocationHelper(this);
        // The switch shows on only when the preference is on and permission is held, but
        // locationEnabled keeps the preference value alone.
        gpsSwitch.setChecked(locationEnabled && locator.hasLocationPermission());
        updateLocationText(true);
    }

    /**
     * Updates are stopped before teardown, so they do not continue after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        locator.stopUpdates();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 600){
            // An interrupted request comes back with no results and counts as a denial.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locator.startUpdates();
            }else {
                gpsSwitch.setChecked(false);
                UserProfile.getInstance().setLocationOpen(false);
                locationEnabled = false;
                locator.stopUpdates();
                locationInfoView.setText("");
                locator.stopUpdates();
                // After a denial, the state is set back to off and the user is offered the
                // app's settings screen; the outcome there is handled in
                // onLocationSettingsResult.
                showLocationDialog();
            }
        }
    }
}
