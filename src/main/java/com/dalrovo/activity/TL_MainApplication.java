/*
 * Application subclass that keeps a static reference to itself for getInstance and starts crash
 * reporting in onCreate. getInstance returns null until onCreate has run. Both memory callbacks
 * only log before calling the platform's version.
 */
package com.dalrovo.activity;

import android.app.Application;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

public class TL_MainApplication extends Application{

    private static TL_MainApplication instance;
    public static TL_MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // 初始化
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", true);
    }

    @Override
    public void onLowMemory() {
        Log.i("TLMainApplication#", "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.i("TLMainApplication#", "onTrimMemory");
        super.onTrimMemory(level);
    }

}
