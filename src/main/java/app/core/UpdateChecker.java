/*
 * Asks a server for the latest build and, when it is newer, downloads the APK into the cache
 * directory and asks the user whether to install it. The constructor starts the check at once. The
 * HTTP response is handled on OkHttp's callback thread, the download on a dedicated named
 * dispatcher thread, and dialogs and toasts on the main thread. A static timestamp shared by all
 * instances limits update prompts to one per five seconds.
 */
package app.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class UpdateChecker {
    /**
     * Seconds since the epoch when the last dialog was shown; 0 means no dialog yet, so the first
     * prompt always passes the check.
     */
    private static long lastPromptTime = 0;

    private Activity activity;
    private boolean showToastWhenLatest = false;
    private OkHttpClient httpClient;

    /**
     * A null activity leaves the checker idle, with no client and no request. wasManualCheck
     * decides whether an up-to-date result is shown as a toast.
     */
    public UpdateChecker(boolean wasManualCheck, Activity activity) {
        if (activity == null) {
            return;
        }

        this.activity = activity;
        this.showToastWhenLatest = wasManualCheck;

        httpClient =
                new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS)
                        .build();

        checkUpdate();
    }

    private void checkUpdate() {
        Request request = new Request.Builder()
            .url(AppInfo.getLatestVersionUrl())
            .build();

        // enqueue returns at once and runs the callback off the main thread; network failures are
        // ignored.
        httpClient.newCall(request).enqueue(new Callback() {
              @Override
              public void onResponse(Call call, Response response) {
                  // 判断是否有错误
                  if (!response.isSuccessful()) {
                      response.close();
                      return;
                  }

                  try {
                      //解析JSON数据
                      String jsonString = response.body().string();
                      // Expects an object whose "result" holds apkUrl, releaseNotes, buildNumber
                      // and version. A missing key or malformed JSON throws, and the exception is
                      // only printed.
                      JSONObject root = new JSONObject(jsonString);
                      JSONObject result = root.getJSONObject("result");
                      String apkUrl = result.getString("apkUrl");
                      String releaseNotes = result.getString("releaseNotes");
                      int buildNumber = result.getInt("buildNumber");
                      String version = result.getString("version");

                      // The build counts as newer only when buildNumber is greater than the
                      // installed version code; an equal number counts as up to date.
                      if (buildNumber > AppInfo.getVersionCode()) {
                          // The blocking download runs on a named dispatcher thread; because every
                          // check uses the same name, repeated checks queue one behind another
                          // instead of downloading in parallel.
                          ThreadDispatcher.runOn(
                              "co.tl2k.android.checkupdate_thread",
                              () -> {
                                  downloadAndPrompt(buildNumber, apkUrl, releaseNotes);
                              });
                      } else {
                          ThreadDispatcher.runOn(
                              ThreadDispatcher.mainThreadName(),
                              new Runnable() {
                                  @Override
                                  public void run() {
                                      if (showToastWhenLatest) {
                                          Toast
                                              .makeText(activity, "当前已经是最新版本", Toast.LENGTH_SHORT)
                                              .show();
                                      }
                                  }
                              });
                      }
                  } catch (Exception e) {
                      e.printStackTrace();
                  }
              }

              @Override
              public void onFailure(Call call, IOException e) {}

              // The file name includes the build number, so an APK already downloaded for that
              // build is reused without fetching it again. A failed download returns without
              // prompting.
              private void downloadAndPrompt(int buildNumber, String apkUrl, String releaseNotes) {
                  File f = new File(
                      CacheDirs.getCacheDirectory(),
                      "evnelix_android_" + buildNumber + ".apk");
                  if (!f.exists()) {
                      if (!HttpUtil.downloadToFile(apkUrl, f)) {
                          return;
                      }
                  }

                  if (f.exists()) {
                      long ts = new Date().getTime() / 1000L;
                      // Example: last prompt at t=100 and now t=103 gives 3 < 5, so no dialog; at
                      // t=105 it is shown. The timestamp is updated only when showUpdateDialog
                      // actually shows a dialog.
                      if (ts - lastPromptTime >= 5L) {
                          ThreadDispatcher.runOn(
                              ThreadDispatcher.mainThreadName(),
                              () -> {
                                  showUpdateDialog(releaseNotes, f);
                              });
                      }
                  }
              }

              private void showUpdateDialog(String releaseNotes, File f) {
                  // The activity may have finished during the download, so the dialog is skipped
                  // in that case.
                  if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

                  // The timestamp is recorded on the main thread at the moment the dialog is
                  // shown.
                  lastPromptTime = new Date().getTime() / 1000L;
                  AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                  dialog.setTitle("已有更新版本");
                  dialog.setMessage("途聆已经有更新版本，您要现在升级吗?\n\n" + releaseNotes);
                  dialog.setPositiveButton(
                      "现在升级",
                      (alert, which) -> {
                          installApk(f, alert, which);
                      });
                  dialog.setNegativeButton(
                      "稍后升级",
                      (alert, which) -> {
                          ignoreUpdate(alert, which);
                      });
                  dialog.show();
              }

              // Shares the cached APK with the installer through the app's FileProvider authority
              // (package name + ".fileprovider") with read and write URI permission granted. The
              // intent is started only when some activity can handle it.
              private void installApk(File f, DialogInterface alert, int which) {
                  Intent intent = new Intent("android.intent.action.VIEW");
                  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                  Uri uri =
                      FileProvider.getUriForFile(
                          activity,
                          activity.getApplicationContext().getPackageName() + ".fileprovider",
                          f);
                  intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                  intent.setDataAndType(uri, "application/vnd.android.package-archive");

                  List<ResolveInfo> resolveInfos =
                      activity.getPackageManager().queryIntentActivities(intent, 0);
                  if (resolveInfos.size() > 0) {
                      activity.startActivity(intent);
                  }
              }

              // The negative button only dismisses the dialog; the APK stays in the cache and is
              // reused by the next check.
              private static void ignoreUpdate(DialogInterface alert, int which) {}
          });
    }
}
