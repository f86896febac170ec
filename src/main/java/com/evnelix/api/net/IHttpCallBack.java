package com.evnelix.api.net;

import okhttp3.Call;

/**
 * Only onSuccess and onFail(int, String) must be implemented; the other two onFail overloads
 * default to doing nothing.
 */
public interface IHttpCallBack<T> {
    /**
     * 成功回调
     *
     * @param call
     * @param response
     */
    void onSuccess(Call call, T response);

    /**
     * 返回错误的情况
     *
     * @param code
     */
    void onFail(int code, String message);

    /**
     * 失败回调
     *
     * @param call
     * @param e
     */
    default void onFail(Call call, Exception e) {
    }

    /**
     * 带返回结果的失败回调
     *
     * @param call
     * @param result
     */
    default void onFail(Call call, T result) {
    }
}
