/*
 * Picks the directory for cached files, returning the application's external cache directory where
 * possible and its internal cache directory otherwise.
 */
package app.core;

import android.os.Environment;

import com.dalrovo.activity.TL_MainApplication;

import java.io.File;

public abstract class CacheDirs {
    public static File getCacheDirectory() {
        File cacheDir;

        // External cache is chosen when storage is mounted, or when it is built in (not removable)
        // even if it is not reported as mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
            || !Environment.isExternalStorageRemovable()) {
            cacheDir = TL_MainApplication.getInstance().getExternalCacheDir();
        } else {
            cacheDir = TL_MainApplication.getInstance().getCacheDir();
        }
        return cacheDir;
    }
}
