/*
 * Runnable for a successful phone login: it hides the spinner, saves the typed phone and password
 * and the returned account data in UserProfile, then starts the second login step.
 */
package com.dalrovo.activity;

import com.evnelix.api.net.bean.UserBean;

import app.core.UserProfile;

class LoginSuccessTask implements Runnable {
    final LoginCallback callback;
    final UserBean bean;

    LoginSuccessTask(LoginCallback callback, UserBean bean) {
        this.callback = callback;
        this.bean = bean;
    }

    @Override
    public void run() {
        callback.activity.setLoading(false);
        UserProfile.getInstance().updatePhone(callback.phone, callback.password);
        UserProfile.getInstance().updateAccount(bean.getPhone(),
                bean.getTlAvatar(), bean.getTlNickName(), bean.getToken());
        // saveAndLogin turns loading on again, so the spinner hidden above comes back until
        // TL_LoginActivity gets event 3.
        callback.activity.saveAndLogin(bean.getTlAccount(), bean.getToken());
    }
}
