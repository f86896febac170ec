/*
 * Deletes the user's account after two confirmations: the typed phrase must match exactly, and
 * then a warning dialog must be accepted. The delete request runs with a progress bar showing, and
 * on success it shows a toast, posts event 24 and closes the screen.
 */
package com.dalrovo.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ContentLoadingProgressBar;

import com.dalrovo.tourling_for_work.R;
import com.evnelix.api.ITLCallback;
import com.evnelix.api.EvneLixManager;

import app.core.EventMessage;

import org.greenrobot.eventbus.EventBus;

/**
 * One onClick handles both buttons by switching on the view id.
 */
public class TL_DeleteAccountActivity extends BaseActivity implements View.OnClickListener {

    private ContentLoadingProgressBar progressBar;

    private EditText confirmInput;
    private Button confirmButton;
    private Button cancelButton;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_delete_account;
    }

    @Override
    protected String getTitleText() {
        return "注销账号";
    }

    @Override
    protected int getToolbarId() {
        return R.id.register_toolbar;
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        progressBar = findViewById(R.id.progress);
        confirmInput = findViewById(R.id.etConfirm);
        confirmButton = findViewById(R.id.btnConfirm);
        cancelButton = findViewById(R.id.btnCancel);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Hides the progress bar until a request starts.
        setLoading(false);
    }

    @Override
    protected void onNavigationClick() {
        onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnConfirm) {
            showDeleteConfirmation();
        } else if (view.getId() == R.id.btnCancel) {
            onNavigationClick();
        }
    }

    private void showDeleteConfirmation() {
        hideKeyboardAsync();
        String input = confirmInput.getText().toString();
        // Only an exact match of the confirmation phrase passes, so surrounding spaces or partial
        // text fail, and the toast tells the user the phrase to type.
        if (TextUtils.isEmpty(input) || !"确认注销".equals(input)) {
            Toast.makeText(this, "请在输入框中输入 确认注销", Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("注销成功后，所有信息无法找回");
            // Only the positive button reaches deleteAccount; the negative button cancels the
            // dialog.
            builder.setPositiveButton("我知道了，继续注销", this::onDeleteConfirmed);
            builder.setNegativeButton("取消", TL_DeleteAccountActivity::cancelDialog);
            builder.create().show();
        }
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        deleteAccount();
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void setLoading(boolean isLoading) {
        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void deleteAccount() {
        // Stops before any request is sent when the network is unavailable.
        if (!isNetworkAvailable()) {
            Toast.makeText(this, "网络不可用", Toast.LENGTH_SHORT).show();
            return;
        }

        // Progress is shown only after the network check passes, and both callbacks hide it again.
        setLoading(true);

        EvneLixManager.getInstance().delAccount(new ITLCallback() {
            public void handleDeleteSuccess(String data) {
                setLoading(false);
                Toast.makeText(getBaseContext(), "注销成功", Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new EventMessage(24, 0, 0, null));
                finish();
            }

            @Override
            public void onFail(int errorCode, String message) {
                setLoading(false);
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
                // After a failure the screen stays open. A 401 posts event 36; any other error
                // leaves the account as it is.
                if (errorCode == 401) {
                    EventBus.getDefault().post(new EventMessage(36, 0, 0, null));
                }
            }

            @Override
            public void onSuccess(Object o) {
                // The manager's result is cast to String for this call, so it must deliver a
                // String or null.
                handleDeleteSuccess((String) o);
            }
        });
    }

}
