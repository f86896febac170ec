/*
 * Turns the result of a phone login into a Runnable handed to ThreadDispatcher.runOn for the
 * thread named by mainThreadName(). LoginSuccessTask and LoginFailTask then read this object's
 * activity, phone and password fields.
 */
package com.dalrovo.activity;

import com.evnelix.api.ITLCallback;
import com.evnelix.api.net.bean.UserBean;

import app.core.ThreadDispatcher;

class LoginCallback implements ITLCallback {
    final TL_LoginActivity activity;
    final String phone;
    final String password;

    LoginCallback(TL_LoginActivity activity,
                  String phone,
                  String password) {
        this.activity = activity;
        this.phone = phone;
        this.password = password;
    }

    public void onLoginSuccess(UserBean bean) {
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new LoginSuccessTask(this, bean));
    }

    @Override
    public void onFail(int code, String message) {
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new LoginFailTask(this, message));
    }

    @Override
    public void onSuccess(Object data) {
        // Casts the untyped payload to UserBean, so any other payload type throws
        // ClassCastException here.
        onLoginSuccess((UserBean) data);
    }
}
