/*
 * Finds which Retrofit interface method produced an OkHttp request, using the Invocation tag
 * Retrofit attaches.
 */
package com.evnelix.api.net;

import java.lang.reflect.Method;

import okhttp3.Request;

import retrofit2.Invocation;

public class HttpUtils {
    /**
     * 获取retrofit创建的request所对应的接口方法
     */
    public static Method getRetrofitMethod(Request request) {
        Invocation invocation = request.tag(Invocation.class);
        // Returns null for requests not built by Retrofit.
        if (invocation != null) return invocation.method();
        return null;
    }
}
