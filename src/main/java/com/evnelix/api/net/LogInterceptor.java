/*
 * Writes a debug line with the method and URL before the request goes on down the OkHttp chain,
 * and one with the status code after it, then hands back the response untouched.
 */
package com.evnelix.api.net;

import com.cymero.sdk.entity.TLLogger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request and the status of its response (debug builds only).
 */
public class LogInterceptor implements Interceptor {
    private static final String TAG = "LogInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        TLLogger.Log().d(TAG, request.method() + " " + request.url());
        // If the call throws an IOException here, it propagates and only the first log line is
        // written.
        Response response = chain.proceed(request);
        TLLogger.Log().d(TAG, response.code() + " " + request.url());
        return response;
    }
}
