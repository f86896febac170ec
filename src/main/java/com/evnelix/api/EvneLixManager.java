package com.evnelix.api;

import com.cymero.sdk.entity.Channel;
import com.evnelix.api.net.HeaderUtils;
import com.evnelix.api.net.IHttpCallBack;
import com.evnelix.api.net.bean.BaseBean;
import com.evnelix.api.net.bean.ChannelPwdBean;
import com.evnelix.api.net.bean.UploadAvatarBean;
import com.evnelix.api.net.bean.UserBean;

import java.io.File;

import okhttp3.Call;

/**
 * The app's one entry to accounts and channels over HTTP (HttpApi). Each call hands its result or
 * its failure to the ITLCallback once, on the main thread. Every callback below implements
 * IHttpCallBack with a concrete type: NewYRequest parses the reply into the type argument it
 * finds there.
 */
public class EvneLixManager {
    /**
     * Request header that carries the login token.
     */
    private static final String TOKEN_HEADER = "token";

    private static EvneLixManager instance;

    public static synchronized EvneLixManager getInstance() {
        if (instance == null) {
            instance = new EvneLixManager();
        }
        return instance;
    }

    /**
     * onFail(Call, Exception) with NewYRequest's "result is not success" is followed by
     * onFail(code, message) or, for an empty reply, comes after onFail(Call, null): both are
     * answered there, so only other exceptions (network, parse) are handed on here.
     */
    private static void fail(ITLCallback cb, Exception e) {
        if (!(e instanceof NullPointerException && "result is not success".equals(e.getMessage()))) {
            cb.onFail(-1, e == null ? "" : e.getMessage());
        }
    }

    private static void empty(ITLCallback cb, Object result) {
        if (result == null) {
            cb.onFail(-1, "empty response");
        }
    }

    private static void saveToken(UserBean user) {
        if (user != null && user.getToken() != null) {
            HeaderUtils.addHeader(TOKEN_HEADER, user.getToken());
        }
    }

    public void setCacheToken(boolean enable) {
        HeaderUtils.setCacheEnable(enable);
    }

    public void loginByPhone(String phone, String pwd, String app, ITLCallback<UserBean> cb) {
        HttpApi.login(phone, pwd, app, userCallBack(cb));
    }

    public void register(String phone, String pwd, String avatar, String nickName, String smsCode, ITLCallback<UserBean> cb) {
        HttpApi.register(phone, pwd, avatar, nickName, smsCode, userCallBack(cb));
    }

    public void getUserProfile(ITLCallback<UserBean> cb) {
        HttpApi.getUserProfile(userCallBack(cb));
    }

    /**
     * type 1: code for registering, 2: code for resetting the password.
     */
    public void sendSms(String phone, int type, ITLCallback<String> cb) {
        HttpApi.sendSMS(phone, type, stringCallBack(cb));
    }

    public void resetPassword(String phone, String smsCode, String pwd, ITLCallback<String> cb) {
        HttpApi.resetPassword(phone, smsCode, pwd, stringCallBack(cb));
    }

    public void changePassword(String oldPwd, String newPwd, ITLCallback<String> cb) {
        HttpApi.changePassword(oldPwd, newPwd, stringCallBack(cb));
    }

    public void updateAccountAttr(String tlAccount, String attr, String value, ITLCallback<String> cb) {
        HttpApi.updateAccountAttr(tlAccount, attr, value, stringCallBack(cb));
    }

    public void delAccount(ITLCallback<String> cb) {
        HttpApi.delAccount(stringCallBack(cb));
    }

    public void quitChannel(String token, String cid, ITLCallback<String> cb) {
        HttpApi.quitChannel(token, cid, stringCallBack(cb));
    }

    public void delChannel(String token, String cid, ITLCallback<String> cb) {
        HttpApi.delChannel(token, cid, stringCallBack(cb));
    }

    public void delChannelMembers(String token, String cid, String[] uids, ITLCallback<String> cb) {
        HttpApi.delChannelMembers(token, cid, uids, stringCallBack(cb));
    }

    public void getChannelPassword(String token, String cid, int ts, ITLCallback<String> cb) {
        HttpApi.getChannelPassword(token, cid, ts, stringCallBack(cb));
    }

    public void uploadAvatar(File avatar, ITLCallback<UploadAvatarBean> cb) {
        HttpApi.uploadAvatar(avatar, new IHttpCallBack<BaseBean<UploadAvatarBean>>() {
            public void onSuccess(Call call, BaseBean<UploadAvatarBean> r) { cb.onSuccess(r.getResult()); }
            public void onFail(int code, String message) { cb.onFail(code, message); }
            public void onFail(Call call, Exception e) { fail(cb, e); }
            public void onFail(Call call, BaseBean<UploadAvatarBean> r) { empty(cb, r); }
        });
    }

    public void createChannel(String token, String name, ITLCallback<ChannelPwdBean> cb) {
        HttpApi.createChannel(token, name, channelPwdCallBack(cb));
    }

    public void updateChannelName(String token, String cid, String name, ITLCallback<ChannelPwdBean> cb) {
        HttpApi.updateChannelName(token, cid, name, channelPwdCallBack(cb));
    }

    public void joinChannel(String token, String code, ITLCallback<Channel> cb) {
        HttpApi.joinChannel(token, code, new IHttpCallBack<BaseBean<Channel>>() {
            public void onSuccess(Call call, BaseBean<Channel> r) { cb.onSuccess(r.getResult()); }
            public void onFail(int code, String message) { cb.onFail(code, message); }
            public void onFail(Call call, Exception e) { fail(cb, e); }
            public void onFail(Call call, BaseBean<Channel> r) { empty(cb, r); }
        });
    }

    /**
     * A user's reply carries the token that later calls send as a header.
     */
    private static IHttpCallBack<BaseBean<UserBean>> userCallBack(ITLCallback<UserBean> cb) {
        return new IHttpCallBack<BaseBean<UserBean>>() {
            public void onSuccess(Call call, BaseBean<UserBean> r) { saveToken(r.getResult()); cb.onSuccess(r.getResult()); }
            public void onFail(int code, String message) { cb.onFail(code, message); }
            public void onFail(Call call, Exception e) { fail(cb, e); }
            public void onFail(Call call, BaseBean<UserBean> r) { empty(cb, r); }
        };
    }

    private static IHttpCallBack<BaseBean<String>> stringCallBack(ITLCallback<String> cb) {
        return new IHttpCallBack<BaseBean<String>>() {
            public void onSuccess(Call call, BaseBean<String> r) { cb.onSuccess(r.getResult()); }
            public void onFail(int code, String message) { cb.onFail(code, message); }
            public void onFail(Call call, Exception e) { fail(cb, e); }
            public void onFail(Call call, BaseBean<String> r) { empty(cb, r); }
        };
    }

    private static IHttpCallBack<BaseBean<ChannelPwdBean>> channelPwdCallBack(ITLCallback<ChannelPwdBean> cb) {
        return new IHttpCallBack<BaseBean<ChannelPwdBean>>() {
            public void onSuccess(Call call, BaseBean<ChannelPwdBean> r) { cb.onSuccess(r.getResult()); }
            public void onFail(int code, String message) { cb.onFail(code, message); }
            public void onFail(Call call, Exception e) { fail(cb, e); }
            public void onFail(Call call, BaseBean<ChannelPwdBean> r) { empty(cb, r); }
        };
    }
}
