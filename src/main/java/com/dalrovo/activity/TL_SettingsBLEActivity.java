/*
 * Controls Bluetooth device discovery with a switch and lists the found devices. Turning the
 * switch on enables BleManager, checks runtime permissions and starts a scan. Turning it off
 * disables and resets BleManager. The list adapter keeps no data of its own and reads each row
 * from BleManager by position. EventBus messages 18 and 19 show and hide the scanning indicator,
 * and 20 redraws the list. Tapping a row passes its position to BleManager.selectDevice, and
 * leaving with back resets BleManager.
 */
package com.dalrovo.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrovo.tourling_for_work.R;

import app.core.BleManager;
import app.core.EventMessage;

import model.BleDevice;

import org.greenrobot.eventbus.Subscribe;

public class TL_SettingsBLEActivity extends BaseActivity {
    /**
     * Shown while the switch is on or after event 18, and hidden when the switch goes off or after
     * event 19.
     */
    private RelativeLayout bleStateLayout;
    private Switch bleSwitch;
    private RecyclerView deviceList;
    /**
     * Created in onReady. onEvents case 20 dereferences it, so that event must not arrive before
     * onReady.
     */
    private BleDeviceAdapter adapter;

    // Requests the first missing permission; true only if all are already granted
    private boolean checkBluetoothPermissions(){
        boolean result = false;
        // From API level 31, Bluetooth uses the runtime permissions BLUETOOTH_CONNECT and
        // BLUETOOTH_SCAN. Below that, the code checks BLUETOOTH, BLUETOOTH_ADMIN and fine
        // location.
        if(Build.VERSION.SDK_INT >= 31) {
            boolean hasConnect = hasPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
            boolean hasScan = hasPermission(this, Manifest.permission.BLUETOOTH_SCAN);
            // The result is fixed before any request is launched, and launches are asynchronous.
            // For example, on API 31 with CONNECT granted and SCAN missing, result is false and
            // only the SCAN request starts. A later grant does not start scanning; the user has to
            // turn the switch on again.
            result = hasConnect && hasScan;
            if(!hasConnect){
                bluetoothConnectLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
            }else if(!hasScan){
                bluetoothScanLauncher.launch(Manifest.permission.BLUETOOTH_SCAN);
            }
        }else{
            boolean hasBluetooth = hasPermission(this,Manifest.permission.BLUETOOTH);
            boolean hasBTAdmin = hasPermission(this,Manifest.permission.BLUETOOTH_ADMIN);
            boolean hasLocation = hasPermission(this,Manifest.permission.ACCESS_FINE_LOCATION);
            result = hasBluetooth && hasBTAdmin && hasLocation;
            if(!hasBluetooth){
                bluetoothLauncher.launch(Manifest.permission.BLUETOOTH);
            }else if(!hasBTAdmin){
                bluetoothAdminLauncher.launch(Manifest.permission.BLUETOOTH_ADMIN);
            }else if(!hasLocation){
                locationLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
        return result;
    }
    /**
     * On the checked path, setEnabled(true) runs before the permission check, so it also runs when
     * permissions are missing.
     */
    private void onBluetoothSwitchChanged(CompoundButton button,boolean checked){
        if(checked) {
            BleManager.getInstance().setEnabled(true);
            if(checkBluetoothPermissions()) {
                BleManager.getInstance().startScan(this);
                bleStateLayout.setVisibility(View.VISIBLE);
            }else {
                // setChecked(false) changes the state, so the listener fires again with checked
                // false. That call disables and resets BleManager and hides the state layout,
                // which undoes the setEnabled(true) above.
                bleSwitch.setChecked(false);
            }
        }else {
            BleManager.getInstance().setEnabled(false);
            BleManager.getInstance().reset();
            bleStateLayout.setVisibility(View.GONE);
        }
    }
    /**
     * All five launchers are registered in field initializers, because registerForActivityResult
     * must be called before the activity starts. They react only to a denial. A grant just
     * returns, and the scan is not started.
     */
    @NonNull
    private final ActivityResultLauncher<String> bluetoothConnectLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (!isGranted) {
                    showPermissionDialog();
                }
            });
    @NonNull
    private final ActivityResultLauncher<String> bluetoothScanLauncher = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (!isGranted) {
                showPermissionDialog();
            }
        });
    @NonNull
    private final ActivityResultLauncher<String> bluetoothLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (!isGranted) {
                    showPermissionDialog();
                }
            });
    @NonNull
    private final ActivityResultLauncher<String> bluetoothAdminLauncher = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (!isGranted) {
                showPermissionDialog();
            }
        });
    @NonNull
    private final ActivityResultLauncher<String> locationLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (!isGranted) {
                    showPermissionDialog();
                }
            });
    /**
     * The package: URI with this app's name opens this app's system details page, where the user
     * can grant the permissions.
     */
    private void openAppSettings(DialogInterface dialog,int which) {
        Intent intent = new Intent();
        // The "package:" URI opens this app's own details page.
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }
    private static void onDialogCancel(DialogInterface dialog,int which) {
        dialog.dismiss();
    }
    /**
     * Shown after any denied Bluetooth request. The positive button opens app settings and the
     * negative button only dismisses. No result comes back from settings, so nothing is checked
     * again when the user returns.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("没有蓝牙权限");
        builder.setMessage("请在设置中打开途聆的蓝牙权限");
        builder.setPositiveButton("确定",(dialog,which)->{this.openAppSettings(dialog,which);});
        builder.setNegativeButton("取消",(dialog,which)->{onDialogCancel(dialog,which);});
        builder.show();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting_ble;
    }

    @Override
    protected String getTitleText() {
        return getResources().getString(R.string.setting_bt_title);
    }

    @Override
    protected int getToolbarId() {
        return R.id.m_toolbar;
    }

    // onEvents below receives BleManager's list and scan events
    @Override
    protected boolean shouldRegisterEventBus() { return true; }

    @Override
    protected void onNavigationClick() {
        onBackPressed();
    }

    @Override
    protected void onReady(){
        // The adapter takes its count and rows from BleManager, so it needs no data passed in
        // here.
        adapter = new BleDeviceAdapter();
        deviceList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        bleStateLayout = findViewById(R.id.ble_state_layout);
        bleSwitch = findViewById(R.id.checkbox_btn);
        deviceList = findViewById(R.id.ble_list);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(RecyclerView.VERTICAL);
        deviceList.setLayoutManager(llm);
        bleSwitch.setOnCheckedChangeListener((button,checked)->{this.onBluetoothSwitchChanged(button,checked);});
        // The listener is attached before this call. If BleManager is already enabled,
        // setChecked(true) changes the switch from unchecked and fires onBluetoothSwitchChanged,
        // which checks permissions again and restarts the scan. If it is disabled, nothing changes
        // and no callback runs.
        boolean enabled = BleManager.getInstance().isEnabled();
        bleSwitch.setChecked(enabled);
    }

    /**
     * Toolbar navigation also ends here through onNavigationClick, so both ways back reset
     * BleManager before the screen closes.
     */
    @Override
    public void onBackPressed() {
        BleManager.getInstance().reset();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Subscribe
    public void onEvents(EventMessage msg){
        // 18 and 19 toggle the scanning indicator, 20 means the device list changed, and other
        // values are ignored.
        switch (msg.what){
            case 18:
                bleStateLayout.setVisibility(View.VISIBLE);
            break;
            case 19:
                bleStateLayout.setVisibility(View.GONE);
                break;
            case 20:
                adapter.notifyDataSetChanged();
                break;
        }
    }
    /**
     * Uses the raw RecyclerView.Adapter type. onBindViewHolder therefore receives a plain
     * ViewHolder and casts it to BleViewHolder.
     */
    private class BleDeviceAdapter extends RecyclerView.Adapter{
        private class BleViewHolder extends RecyclerView.ViewHolder{
            private final TextView nameView;
            private final ImageView iconView;
            private final TextView stateView;
            public BleViewHolder(@NonNull View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.ble_name);
                iconView = itemView.findViewById(R.id.ble_icon);
                stateView = itemView.findViewById(R.id.ble_state);
            }
        }
        public void bindItem(BleViewHolder holder,int position){
            BleDevice device = BleManager.getInstance().getDevice(position);
            holder.iconView.setImageResource(device.iconRes);
            holder.nameView.setText(device.name);
            // A FOUND device hides the status text. Each other handled state shows a fixed label
            // and makes the text visible.
            if(device.state != BleDevice.DeviceState.FOUND){
                holder.stateView.setVisibility(View.VISIBLE);
                if(device.state == BleDevice.DeviceState.CONNECTED){
                    holder.stateView.setText("已连接");
                }else if(device.state == BleDevice.DeviceState.DISCONNECTED){
                    holder.stateView.setText("断开连接");
                }else if(device.state == BleDevice.DeviceState.BOND_NONE){
                    holder.stateView.setText("配对失败");
                }else if(device.state == BleDevice.DeviceState.CONNECTING){
                    holder.stateView.setText("配对中");
                }else if(device.state == BleDevice.DeviceState.BOND_BONDED){
                    holder.stateView.setText("配对成功");
                }
            }else {
                holder.stateView.setVisibility(View.GONE);
            }
            // The listener is replaced on every bind and captures the position at bind time.
            // selectDevice therefore gets the index the row had when it was last bound.
            holder.itemView.setOnClickListener(view->onItemClick(position,view));
        }
        private static void onItemClick(int position,View view){
            BleManager.getInstance().selectDevice(position);
        }
        @NonNull
        @Override
        public BleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.layout_ble_item,parent,false);
            return new BleViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Read from BleManager on every call. The count can change between events, so event 20
            // must follow each change to the list to keep the view in step.
            return BleManager.getInstance().getDeviceCount();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem((BleViewHolder)holder,position);
        }
    }
}
