/*
 * Posts runnables to the application's main looper after a delay in milliseconds, through one
 * shared Handler.
 */
package app.core;

import android.os.Handler;

import com.dalrovo.activity.TL_MainApplication;

public abstract class MainThreadPoster {
    private static final Handler mainHandler =
        new Handler(TL_MainApplication.getInstance().getMainLooper());

    public static synchronized void postDelayed(Runnable r, long delay) {
        mainHandler.postDelayed(r, delay);
    }
}
