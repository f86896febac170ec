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
        Runnable runnable = new LoginSuccessTask(this, bean);
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), runnable);
    }

    @Override
    public void onFail(int i, String s) {
        Runnable runnable = new LoginFailTask(this, s);
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), runnable);
    }

    @Override
    public void onSuccess(Object data) {
        UserBean bean = (UserBean) data;
        onLoginSuccess(bean);
    }
}
