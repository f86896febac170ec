/*
 * Callbacks a caller implements to get a request's raw JSON, parsed result, HTTP error, null or
 * network failure.
 */
package com.evnelix.api.net;

import okhttp3.Response;

public interface ResponseCall<T> {
    void onResult(String resJson);
    void onResultOk(T result);
    void onResultError(T result);
    void onHttpError(int code, Response response);
    void onNull();
    void onNetError();
}
