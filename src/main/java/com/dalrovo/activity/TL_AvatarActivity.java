/*
 * Lets the user pick one of six preset avatars or a gallery image, and saves the choice as the
 * account's avatar attribute. Tapping a tile records its index and the matching preset address and
 * enables the update menu item, which then saves that address directly. Picking a gallery image
 * first checks the media permission and launches a picker. It then reads the file path and size
 * from the returned row, uploads the file, and passes the server's file path to the same save
 * step. Both network calls block touch input while they run, and a successful save updates the
 * cached profile, posts an event and closes the screen.
 */
package com.dalrovo.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ContentLoadingProgressBar;

import com.dalrovo.tourling_for_work.R;
import com.evnelix.api.ITLCallback;
import com.evnelix.api.EvneLixManager;
import com.evnelix.api.net.bean.UploadAvatarBean;

import app.core.EventMessage;
import app.core.UserProfile;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class TL_AvatarActivity extends BaseActivity {

    /**
     * Six preset tiles; tile N maps to index N-1 in avatarUrls and is highlighted by selectAvatar.
     */
    private FrameLayout avatarLayout1, avatarLayout2, avatarLayout3, avatarLayout4,
            avatarLayout5, avatarLayout6;
    private TextView openImageButton;
    /**
     * Index of the highlighted preset, or -1 when none is chosen; selectAvatar uses it to ignore
     * repeat taps on the same tile.
     */
    private int selectedIndex = -1;
    private MenuItem updateMenuItem;
    /**
     * Address sent by the update menu item; checkAndPickImage resets it to an empty string, so the
     * menu item then saves nothing.
     */
    private String selectedAvatarUrl;
    /**
     * Preset addresses in tile order; selectAvatar reads it by index, so it must hold at least as
     * many entries as there are tiles (six).
     */
    private ArrayList avatarUrls = new ArrayList();
    private ContentLoadingProgressBar registerProgress;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_avatar;
    }


    @Override
    protected void onReady() {
        super.onReady();
        // Order matters: the first entry belongs to layout1, the second to layout2, and so on
        // through layout6.
        avatarUrls.add("https://assets.example/avatars/girl.png");
        avatarUrls.add("https://assets.example/avatars/boy.png");
        avatarUrls.add("https://assets.example/avatars/female.png");
        avatarUrls.add("https://assets.example/avatars/male.png");
        avatarUrls.add("https://assets.example/avatars/female-old.png");
        avatarUrls.add("https://assets.example/avatars/male-old.png");
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        avatarLayout1 = findViewById(R.id.layout1);
        avatarLayout2 = findViewById(R.id.layout2);
        avatarLayout3 = findViewById(R.id.layout3);
        avatarLayout4 = findViewById(R.id.layout4);
        avatarLayout5 = findViewById(R.id.layout5);
        avatarLayout6 = findViewById(R.id.layout6);
        openImageButton = findViewById(R.id.open_image);
        registerProgress = findViewById(R.id.register_progress);

        // Each tile listener passes a fixed index, so the tile order in the layout and the entry
        // order in avatarUrls must agree.
        openImageButton.setOnClickListener(this::onOpenImageClick);
        avatarLayout1.setOnClickListener(this::onAvatarLayout1Click);
        avatarLayout2.setOnClickListener(this::onAvatarLayout2Click);
        avatarLayout3.setOnClickListener(this::onAvatarLayout3Click);
        avatarLayout4.setOnClickListener(this::onAvatarLayout4Click);
        avatarLayout5.setOnClickListener(this::onAvatarLayout5Click);
        avatarLayout6.setOnClickListener(this::onAvatarLayout6Click);

    }

    private void onOpenImageClick(View view) {
        checkAndPickImage();
    }

    private void onAvatarLayout1Click(View view) {
        selectAvatar(0);
    }

    private void onAvatarLayout2Click(View view) {
        selectAvatar(1);
    }

    private void onAvatarLayout3Click(View view) {
        selectAvatar(2);
    }

    private void onAvatarLayout4Click(View view) {
        selectAvatar(3);
    }

    private void onAvatarLayout5Click(View view) {
        selectAvatar(4);
    }

    private void onAvatarLayout6Click(View view) {
        selectAvatar(5);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.avatar_menu, menu);
        updateMenuItem = menu.findItem(R.id.update_item);
        // Starts disabled and only selectAvatar enables it, so the item cannot save before a
        // preset is tapped; selectAvatar in turn relies on this method having set updateMenuItem.
        updateMenuItem.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.update_item) {
            // An empty address, as left by checkAndPickImage, skips the save, so only a chosen
            // preset is sent from here.
            if (!TextUtils.isEmpty(selectedAvatarUrl)) {
                saveAvatarToAccount(this.selectedAvatarUrl);

            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the picked image's file path and byte size through the content resolver and uploads
     * the image only when it is under the size limit. A cancelled picker, missing result data or a
     * null uri all return without feedback.
     */
    private void handleImageResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            if (data == null) {
                return;
            }
            Uri selectedImageUri = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE};
            if (selectedImageUri != null) {
                Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                if (cursor != null) {
                    boolean hasRow = cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    int columnSize = cursor.getColumnIndex(filePathColumn[1]);
                    // An empty result or a missing column gives nothing to read.
                    if (!hasRow || columnIndex < 0 || columnSize < 0) {
                        cursor.close();
                        return;
                    }

                    String filePath = cursor.getString(columnIndex);
                    long fileSize = cursor.getLong(columnSize);
                    // The limit is 10 * 1024 * 1024 = 10,485,760 bytes and the check is strict: a
                    // file of exactly that size is rejected with a toast, while one byte less is
                    // uploaded.
                    if (fileSize < 10 * 1024 * 1024) {
                        uploadAvatar(filePath);
                    } else {
                        Toast.makeText(getBaseContext(), "图片太大，图片不得大于10 M", Toast.LENGTH_SHORT).show();
                    }
                    // Closed on both the upload branch and the too-large branch; the early return
                    // above closes it separately.
                    cursor.close();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles results from the framework's requestPermissions route under request code 10001;
        // the launcher below delivers its own result to its lambda instead.
        if (requestCode == 10001) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchImagePicker();
            } else {
                showPermissionDeniedDialog();
            }
        }
    }

    /**
     * Registered in a field initializer, so registration happens before the activity starts, as
     * AndroidX requires. A grant goes straight on to the picker, and a refusal shows the settings
     * dialog.
     */
    private final ActivityResultLauncher permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (isGranted) {
                    launchImagePicker();
                } else {
                    showPermissionDeniedDialog();
                }
            });

    /**
     * Routes the picker's result to handleImageResult.
     */
    private final ActivityResultLauncher pickImageLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::handleImageResult
    );

    private boolean hasStoragePermission() {
        // The same permission that requestStoragePermission asks for on this SDK level.
        return hasPermission(TL_AvatarActivity.this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Asks for READ_MEDIA_IMAGES on API 33 (TIRAMISU) and above and READ_EXTERNAL_STORAGE below
     * it, matching hasStoragePermission so the check and the request use the same permission.
     */
    private void requestStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Clears any preset choice before the gallery path starts, so a later menu tap cannot save a
     * preset in place of the uploaded image; the tile highlight itself is left as it is.
     */
    private void checkAndPickImage() {
        selectedIndex = -1;
        selectedAvatarUrl = "";
        if (!hasStoragePermission()) {
            requestStoragePermission();
        } else {
            launchImagePicker();
        }
    }

    private void launchImagePicker() {
        Intent intent;

        // API 33 and above use the system photo picker, while older levels pick from the external
        // images collection; setType then limits both to image MIME types.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }

        intent.setType("image/*");

        pickImageLauncher.launch(intent);
    }

    private void uploadAvatar(String filePath) {

        showLoading(true);

        // On success the returned file path is handed to saveAvatarToAccount; onSuccess casts its
        // argument to UploadAvatarBean, so the manager must deliver that type for this call.
        EvneLixManager.getInstance().uploadAvatar(new File(filePath), new ITLCallback() {
            public void handleUploadSuccess(UploadAvatarBean data) {
                // Loading is cleared here and set again at once by saveAvatarToAccount, so the
                // window stays blocked across both requests.
                showLoading(false);
                saveAvatarToAccount(data.getFilePath());
            }

            @Override
            public void onFail(int errorCode, String message) {
                showLoading(false);
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Object o) {
                handleUploadSuccess((UploadAvatarBean) o);
            }
        });
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the window ignore touches while a request runs, so every callback
     * path must call showLoading(false) or the screen stays unresponsive.
     */
    private void showLoading(boolean isLoading) {
        if (isLoading) {
            registerProgress.setVisibility(View.VISIBLE);

            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            );

        } else {
            registerProgress.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("没有存储权限");
        builder.setMessage("请在设置中打开途聆的相册权限");
        // The positive button opens this app's details page in system settings so the user can
        // grant the permission there.
        builder.setPositiveButton("确定", this::openAppSettings);
        builder.setNegativeButton("取消", TL_AvatarActivity::dismissDialog);
        builder.show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void openAppSettings(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: scheme with this app's own package name targets its settings page.
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    private void selectAvatar(int index) {

        // A repeat tap on the tile that is already highlighted returns here, so the drawable is
        // not reloaded.
        if (selectedIndex == index) {
            return;
        }

        // All six backgrounds are cleared first, so exactly one tile carries the selection
        // drawable afterwards.
        avatarLayout1.setBackground(null);
        avatarLayout2.setBackground(null);
        avatarLayout3.setBackground(null);
        avatarLayout4.setBackground(null);
        avatarLayout5.setBackground(null);
        avatarLayout6.setBackground(null);
        selectedIndex = index;
        if (selectedIndex == 0) {
            avatarLayout1.setBackground(getDrawable(R.drawable.avatar_select_bg));
        }
        if (selectedIndex == 1) {
            avatarLayout2.setBackground(getDrawable(R.drawable.avatar_select_bg));
        }
        if (selectedIndex == 2) {
            avatarLayout3.setBackground(getDrawable(R.drawable.avatar_select_bg));
        }
        if (selectedIndex == 3) {
            avatarLayout4.setBackground(getDrawable(R.drawable.avatar_select_bg));
        }

        if (selectedIndex == 4) {
            avatarLayout5.setBackground(getDrawable(R.drawable.avatar_select_bg));
        }

        if (selectedIndex == 5) {
            avatarLayout6.setBackground(getDrawable(R.drawable.avatar_select_bg));
        }

        // Example: tapping layout3 calls selectAvatar(2), which highlights layout3 and takes the
        // third address added in onReady.
        selectedAvatarUrl = (String) avatarUrls.get(index);
        // The index is always 0 to 5 here, so the item is enabled on every tap that gets this far.
        updateMenuItem.setEnabled(selectedIndex > -1);
    }

    @Override
    protected String getTitleText() {
        return "修改头像";
    }

    @Override
    protected int getToolbarId() {
        return R.id.m_toolbar;
    }

    @Override
    protected void onNavigationClick() {
        onBackPressed();
    }

    /**
     * Stores avatarUrl as the "avatar" attribute of the current user name. On success it caches
     * the returned value in UserProfile, posts event 23 and closes the screen. On failure it shows
     * the server message, and a 401 also posts event 36 and closes the screen.
     */
    private void saveAvatarToAccount(String avatarUrl) {
        showLoading(true);
        String userId = UserProfile.getInstance().getUserName();
        EvneLixManager.getInstance().updateAccountAttr(userId, "avatar", avatarUrl, new ITLCallback() {
            public void handleUpdateSuccess(String data) {
                showLoading(false);
                // The value cached here is the one the callback delivers, not the avatarUrl passed
                // in.
                UserProfile.getInstance().setAvatar(data);

                Toast.makeText(getBaseContext(), "更新成功", Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new EventMessage(23, 0, 0, null));

                finish();
            }

            @Override
            public void onFail(int errorCode, String message) {
                showLoading(false);
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();

                if (errorCode == 401) {
                    EventBus.getDefault().post(new EventMessage(36, 0, 0, null));
                    finish();
                }
            }

            @Override
            public void onSuccess(Object o) {
                handleUpdateSuccess((String) o);
            }
        });
    }


}
