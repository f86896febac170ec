/*
 * Appends timestamped log lines to app.log in the app's files directory and rotates the file to
 * app.log.bak once it passes 5 MB. It can also upload the current log as a multipart form.
 * Writing, deletion and upload all run as tasks on one single-thread executor, so they execute in
 * submission order and never overlap; the public methods only queue work. After shutdown, log,
 * upload and deleteLogsAsync return without queueing anything. The instance is a process-wide
 * singleton built from the application context.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FileLogger {
    /**
     * Lazily created singleton, guarded by the synchronized getInstance.
     */
    private static FileLogger instance;
    private final ExecutorService executor;
    private final SimpleDateFormat dateFormat;
    private final Context context;
    /**
     * 5 << 20 is 5 × 1,048,576 = 5,242,880 bytes.
     */
    private final long maxLogBytes = 5 << 20; // 5 MB
    private FileLogger(Context context) {
        // Holding the application context keeps the singleton from retaining an activity.
        this.context = context.getApplicationContext();
        // One worker thread serializes file access, so writes, rotation and deletion never race;
        // the SimpleDateFormat below is also only used on this thread.
        this.executor = Executors.newSingleThreadExecutor();
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    }

    /**
     * The first caller's context decides the instance; contexts passed later are ignored.
     */
    public static synchronized FileLogger getInstance(Context context) {
        if (instance == null) {
            instance = new FileLogger(context);
        }
        return instance;
    }

    /**
     * Deletion is queued rather than run directly, so it happens after any writes already
     * submitted.
     */
    public void deleteLogsAsync() {
        if (executor.isShutdown())
            return;

        executor.execute(this::deleteLogFiles);
    }

    private void deleteLogFiles() {
        File logFile = new File(context.getFilesDir(), "app.log");
        File oldlog = new File(context.getFilesDir(), "app.log.bak");

        if (logFile.exists()) {
            logFile.delete();
        }

        if(oldlog.exists()) {
            oldlog.delete();
        }
    }


    /**
     * Keeps a single backup: an existing app.log.bak is deleted before app.log is renamed over it,
     * so at most two log files exist.
     */
    private void rotateLog() {
        File current = new File(context.getFilesDir(), "app.log");
        File old = new File(context.getFilesDir(), "app.log.bak");

        if(old.exists()) {
            old.delete();
        }

        current.renameTo(old);
    }


    /**
     * Rotation is checked before appending, so a file can grow past the limit by one entry before
     * the next write moves it aside. An IOException is logged to logcat and the entry is dropped.
     */
    private void writeEntry(String level, String message) {
        try {
            String timestamp = dateFormat.format(new Date());
            String logEntry = String.format("%s [%s] %s\n", timestamp, level, message);


            File logFile = new File(context.getFilesDir(), "app.log");
            // Example: at 5,242,881 bytes the file is rotated, and this entry starts a new
            // app.log.
            if (logFile.exists() && logFile.length() > maxLogBytes) {
                rotateLog();
            }

            // Append mode creates app.log if it is missing, including right after rotation.
            FileWriter writer = new FileWriter(logFile, true);
            writer.append(logEntry);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            Log.e("LogManager", "Error writing to log file", e);
        }

    }

    /**
     * Runs on the executor thread, so the blocking execute call does not stall callers, and both
     * callbacks are invoked on that thread. Only app.log is sent; the app.log.bak backup is not
     * included.
     */
    private void uploadLog(UploadCallback callback) {
        File logFile = new File(context.getFilesDir(), "app.log");
        if (!logFile.exists()) {
            callback.onFailure("No log file found");
            return;
        }

        OkHttpClient client = new OkHttpClient();
        
        // Build multipart form data using MultipartBody
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("Account", UserProfile.getInstance().getUserName())
                .addFormDataPart("App", "TL2K")
                .addFormDataPart("AppType", "Android")
                .addFormDataPart("AppVer", "" + AppInfo.getVersionCode())
                .addFormDataPart("SdkVer", AppInfo.getAppVersion())
                .addFormDataPart("Device", AppInfo.getDeviceInfo())
                .addFormDataPart("Log",
                        logFile.getName(),
                        RequestBody.create(
                                MediaType.parse("text/plain"),
                                logFile))
                .build();

        Request request = new Request.Builder()
                .url(AppInfo.getAppLogUrl())
                .post(requestBody)
                .build();

        try {
            Response response = client.newCall(request).execute();
            response.close();
            if (response.isSuccessful()) {
                // On success both log files are deleted by a task queued behind this one, so
                // deletion runs after the upload task returns.
                deleteLogsAsync();
                callback.onSuccess();
            } else {
                callback.onFailure("Upload failed");
            }
        } catch (IOException e) {
            callback.onFailure("Upload error: " + e.getMessage());
        }
    }

    /**
     * Each entry is written as "<timestamp> [LEVEL] message" on its own line.
     */
    public void log(String level, String message) {
        if (executor.isShutdown())
            return;

        executor.execute(() -> {
            writeEntry(level, message);
        });
    }

    public void info(String message) {
        log("INFO", message);
    }

    public void error(String message) {
        log("ERROR", message);
    }

    public void debug(String message) {
        log("DEBUG", message);
    }

    public void upload(UploadCallback callback) {
        if (executor.isShutdown())
            return;

        executor.execute(() -> {
            uploadLog(callback);
        });
    }

    /**
     * Both methods are called on the logger's executor thread, not the main thread.
     */
    public interface UploadCallback {
        void onSuccess();

        void onFailure(String error);
    }

    /**
     * Tasks already queued still run; later log, upload and delete calls are dropped because they
     * check isShutdown.
     */
    public void shutdown() {
        executor.shutdown();
    }

}
