/*
 * Runs a Runnable on a named thread. A null name starts a fresh thread, "main" posts to the main
 * looper, and any other name gets its own lazily created single-thread executor, so tasks sent
 * under the same name run one at a time in submission order.
 */
package app.core;

import android.os.Handler;

import com.dalrovo.activity.TL_MainApplication;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ThreadDispatcher {
    /**
     * Maps each name to its executor. Entries are never removed, so one thread stays alive per
     * distinct name; the synchronized runOn guards access.
     */
    private static final HashMap executorsByName = new HashMap();

    private static final Handler mainHandler =
        new Handler(TL_MainApplication.getInstance().getMainLooper());

    public static synchronized void runOn(String threadType, Runnable r) {
        if (threadType == null) {
            new Thread(r).start();
            return;
        }

        if (mainThreadName().equals(threadType)) {
            mainHandler.post(r);
            return;
        }

        Executor executor = (ExecutorService)executorsByName.get(threadType);
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
            executorsByName.put(threadType, executor);
        }
        executor.execute(r);
    }

    public static String mainThreadName() {
        return "main";
    }
}
