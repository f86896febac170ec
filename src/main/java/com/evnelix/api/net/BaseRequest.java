/*
 * Base class for request helpers, offering protected post, get, postJson and postFile overloads.
 * Each takes a URL plus, depending on the overload, a string parameter map, a JSON body, a result
 * class, a file list or a callback. The callback-taking overloads share one step: when no callback
 * is passed, a default CallBack is built locally. CODE_SUCCESS gives subclasses a shared success
 * code of 1 to compare results against.
 */
package com.evnelix.api.net;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import okhttp3.Callback;

public class BaseRequest {

    public static final String TAG = "BaseRequest";

    /**
     * Declared final but not static, so each instance carries its own copy and it is read through
     * an object, not the class.
     */
    public final int CODE_SUCCESS = 1;

    /**
     * post
     *
     * @param requestUrl
     * @param params
     */
    protected void post(String requestUrl, HashMap<String, String> params) {

    }


    /**
     * post
     *
     * @param requestUrl
     * @param params
     */
    protected void post(String requestUrl, HashMap<String, String> params, Callback callback) {

    }

    /**
     * post
     *
     * @param requestUrl
     */
    protected void postJson(String requestUrl, String json, Class<?> clzss, CallBack t) {
        // A null t gets a fresh CallBack with no context and decoding off; otherwise call stays
        // null and t is the callback.
        CallBack call = null;
        if (t == null) {
            call = new CallBack();
        }

    }

    /**
     * post
     *
     * @param requestUrl
     */

    protected void postJson(String requestUrl, String json, Class<?> clzss, IHttpCallBack t) {
        // The same fallback applies here, so the default built for a null IHttpCallBack is a
        // CallBack, not an IHttpCallBack.
        CallBack call = null;
        if (t == null) {
            call = new CallBack();
        }

    }


    /**
     * post
     *
     * @param requestUrl
     * @param params
     */
    protected void post(String requestUrl, Class<?> clzss, HashMap<String, String> params, CallBack t) {
        CallBack call = null;
        if (t == null) {
            call = new CallBack();
        }
    }

    /**
     * get
     *
     * @param requestUrl
     * @param params
     */
    protected void get(String requestUrl, HashMap<String, String> params) {

    }

    /**
     * get
     *
     * @param requestUrl
     * @param params
     */
    protected void get(String requestUrl, HashMap<String, String> params, Callback callback) {

    }

    /**
     * get
     *
     * @param requestUrl
     * @param params
     */
    protected void get(String requestUrl, Class<?> clszz, HashMap<String, String> params, CallBack t) {
        CallBack call = null;
        if (t == null) {
            call = new CallBack();
        }

    }

    /**
     * postFile
     *
     * @param requestUrl
     * @param params
     */
    protected void postFile(String requestUrl, Class<?> clzss, HashMap<String, String> params, List<File> files, CallBack t) {
        CallBack call = null;
        if (t == null) {
            call = new CallBack();
        }

    }

}
