/*
 * Keeps a process-wide map of header key/value pairs and mirrors it into a private
 * SharedPreferences file, so it survives restarts. init must run first: it stores the Context and
 * reloads the saved headers. Each addHeader or clearHeader rewrites the whole file. release drops
 * the Context and the in-memory map without touching the file, so a later init restores the saved
 * headers.
 */
package com.evnelix.api.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class HeaderUtils {

    @SuppressLint("StaticFieldLeak")
    private static Context context;

    private static Map<Object, Object> header = new HashMap<>();
    private static boolean cacheEnable = true;

    /**
     * 添加header
     *
     * @param key
     * @param value
     */
    public static void addHeader(String key, String value) {
        header.put(key, value);
        saveCache();
    }

    /**
     * 清除header
     */
    public static void clearHeader() {
        header.clear();
        saveCache();
    }

    protected static Map<Object, Object> getHeader() {
        return header;
    }

    public static void init(Context context) {
        HeaderUtils.context = context;
        loadCache();
    }

    public static void loadCache() {
        if (!cacheEnable) return;
        // Uses context without a null check, so loadCache needs init to have run first.
        SharedPreferences prefs = context.getSharedPreferences("lajdsfpoajif", Context.MODE_PRIVATE);
        Map<String, ?> data = prefs.getAll();
        if (data == null) return;
        // Replaces the map with a copy of every stored entry, discarding headers that exist only
        // in memory.
        setHeader(new HashMap<Object, Object>(data));
    }

    public static void release() {
        context = null;
        header.clear();
    }

    public static void saveCache() {
        if (!cacheEnable) return;
        // Before init or after release there is nowhere to save, so changes stay in memory only.
        if (context == null) return;
        SharedPreferences data = context.getSharedPreferences("lajdsfpoajif", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = data.edit();
        // Clearing first makes the file an exact mirror, so removed keys disappear. Null keys or
        // values are skipped, and apply writes asynchronously.
        edit.clear();
        for (Map.Entry<Object, Object> entry : header.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) continue;
            edit.putString(entry.getKey().toString(), entry.getValue().toString());
        }
        edit.apply();
    }

    public static void setCacheEnable(boolean cacheEnable) {
        HeaderUtils.cacheEnable = cacheEnable;
    }

    public static void setHeader(Map<Object, Object> header) {
        // The new map is not persisted until the next addHeader or clearHeader.
        HeaderUtils.header = header;
    }
}
