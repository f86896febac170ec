/*
 * Runnable that hides the login spinner, restores touch, and shows the message from
 * LoginCallback.onFail as a short toast.
 */
package com.dalrovo.activity;

import android.widget.Toast;

class LoginFailTask implements Runnable {
    final LoginCallback callback;
    final String message;

    LoginFailTask(LoginCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public void run() {
        callback.activity.setLoading(false);
        Toast.makeText(callback.activity.getBaseContext(), message, Toast.LENGTH_SHORT).show();
    }
}
