/*
 * Callback pair carrying either a typed result or an error code and message.
 */
package com.evnelix.api;

public interface ITLCallback<T> {


    /*
     * 成功回调
     *
     * */
    void onSuccess(T data);


    /*
     * 失败回调
     *
     * */
    void onFail(int errCode, String errMsg);
}
