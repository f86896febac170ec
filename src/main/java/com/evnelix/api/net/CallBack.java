/*
 * Base implementation of ResponseCall whose result hooks are all empty, so subclasses override
 * only the outcomes they care about. It can hold a Context weakly, plus a flag telling whether the
 * response should be decoded.
 */
package com.evnelix.api.net;

import android.content.Context;

import java.lang.ref.WeakReference;

import okhttp3.Response;

public class CallBack<T> implements ResponseCall<T> {

    /**
     * Weak so a pending request does not keep the Context reachable; it is null when the
     * no-argument constructor was used.
     */
    protected WeakReference<Context> mContext;
    /**
     * 是否解密
     */
    private boolean shouldDecode = false;

    public Context getContext() {
        // Returns null both when no context was given and after the referenced Context has been
        // garbage-collected.
        if (mContext != null) {
            return mContext.get();
        }
        return null;
    }

    public boolean shouldDecode() {
        return shouldDecode;
    }

    public CallBack() {
    }

    public CallBack(Context context) {
        this(context, false);
    }

    public CallBack(Context context, boolean shouldDecode) {
        mContext = new WeakReference<>(context);
        this.shouldDecode = shouldDecode;
    }

    @Override
    public void onResultOk(T result) {

    }

    @Override
    public void onResultError(T result) {

    }

    @Override
    public void onHttpError(int code, Response response) {

    }

    @Override
    public void onResult(String result) {

    }

    @Override
    public void onNetError() {

    }

    @Override
    public void onNull() {

    }
}
