/*
 * Singleton with two halves. The HTTP half wraps HttpApi calls: each call adapts its IHttpCallBack
 * to the app's ITLCallback, and a user reply stores the login token as a request header. The
 * engine half starts and binds the Controller service and routes every engine listener through one
 * Bridge to the TLLifeCycleCallback. It also keeps the received voice history in memory per
 * session. Engine methods use controller directly, so they need the binding that init starts to
 * have completed (onInitFinish), and they cannot run after deInit.
 */
package com.evnelix.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.cymero.sdk.Controller;
import com.cymero.sdk.EmcuUtils;
import com.cymero.sdk.entity.Channel;
import com.cymero.sdk.entity.Constants;
import com.cymero.sdk.entity.Contact;
import com.cymero.sdk.entity.MyLogger;
import com.cymero.sdk.entity.OnAccountListener;
import com.cymero.sdk.entity.OnChannelListener;
import com.cymero.sdk.entity.OnDeviceListener;
import com.cymero.sdk.entity.OnSessionListener;
import com.cymero.sdk.entity.TLLogger;
import com.cymero.tlDev.HistoryRecord;
import com.cymero.tlDev.OnAudioDeviceListener;
import com.evnelix.api.net.HeaderUtils;
import com.evnelix.api.net.IHttpCallBack;
import com.evnelix.api.net.bean.BaseBean;
import com.evnelix.api.net.bean.ChannelPwdBean;
import com.evnelix.api.net.bean.UploadAvatarBean;
import com.evnelix.api.net.bean.UserBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * The app's one entry to accounts and channels over HTTP (HttpApi). Each call hands its result or
 * its failure to the ITLCallback once, on the main thread. Every callback below implements
 * IHttpCallBack with a concrete type: NewYRequest parses the reply into the type argument it
 * finds there. The engine half drives the PoC engine service (Controller) and hands its listeners'
 * reports to the app's TLLifeCycleCallback.
 */
public class EvneLixManager {
    /**
     * Request header that carries the login token.
     */
    private static final String TOKEN_HEADER = "token";

    /**
     * Created on the first getInstance; the method is synchronized on the class, so concurrent
     * first calls still get one object.
     */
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
        // Example: onFail(call, new NullPointerException("result is not success")) is dropped. A
        // SocketTimeoutException becomes onFail(-1, its message), and a null exception becomes
        // onFail(-1, "").
        if (!(e instanceof NullPointerException && "result is not success".equals(e.getMessage()))) {
            cb.onFail(-1, e == null ? "" : e.getMessage());
        }
    }

    private static void empty(ITLCallback cb, Object result) {
        // Only a null reply reaches the callback, as onFail(-1, "empty response"); for a non-null
        // reply nothing is called here.
        if (result == null) {
            cb.onFail(-1, "empty response");
        }
    }

    private static void saveToken(UserBean user) {
        // A reply without a user or without a token leaves the header as it was, so an earlier
        // token keeps being sent.
        if (user != null && user.getToken() != null) {
            HeaderUtils.addHeader(TOKEN_HEADER, user.getToken());
        }
    }

    public void setCacheToken(boolean enable) {
        // Passed straight to HeaderUtils, which decides what caching the headers means.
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
        // The channel calls take the token as an argument, while the account calls above pass none
        // and rely on what HeaderUtils holds.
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
        // Same four-way mapping as the shared helpers below: success unwraps getResult, a coded
        // failure passes through, an exception goes through fail, and an empty reply goes through
        // empty.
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
        // The join reply is unwrapped to a Channel, so the caller gets the joined team directly.
        HttpApi.joinChannel(token, code, new IHttpCallBack<BaseBean<Channel>>() {
            public void onSuccess(Call call, BaseBean<Channel> r) { cb.onSuccess(r.getResult()); }
            public void onFail(int code, String message) { cb.onFail(code, message); }
            public void onFail(Call call, Exception e) { fail(cb, e); }
            public void onFail(Call call, BaseBean<Channel> r) { empty(cb, r); }
        });
    }

    // ---- engine half: the Controller service ----

    private Context context;
    private String enterprise;
    private Intent pushIntent;
    private TLLifeCycleCallback callback;
    private Controller controller;
    private ServiceConnection connection;
    /**
     * The engine lists the members of the current session only; the cid of the last request names them.
     */
    private int membersCid;
    /**
     * Per-session voice records keyed by session id. This object's monitor guards the map: the
     * synchronized methods hold it, and the Bridge takes it explicitly when appending.
     */
    private final Map<Integer, ArrayList<HistoryRecord>> history = new HashMap<>();
    private final Bridge bridge = new Bridge();
    /**
     * One instance, handed out by getDeviceApi only while a controller is bound.
     */
    private final DeviceApi deviceApi = new DeviceApi();

    /**
     * Starts and binds the engine service; once bound its listeners are set, the engine started and
     * onInitFinish reported.
     */
    public void init(Context ctx, String appId, MyLogger logger, TLLifeCycleCallback cb, Intent intent) {
        TLLogger.setLogger(logger);
        HeaderUtils.init(ctx);
        // Only the application context is kept, so the service binding and the headers do not hold
        // on to the activity that called init.
        context = ctx.getApplicationContext();
        enterprise = appId;
        callback = cb;
        pushIntent = intent;
        Intent service = new Intent(context, Controller.class);
        // Started as a foreground service and also bound, so the engine outlives the binding
        // alone. That is why deInit both unbinds and stops it.
        ContextCompat.startForegroundService(context, service);
        connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The listeners are set before startPoc so that no early engine report is lost.
                // onInitFinish comes last, when controller is usable.
                controller = ((Controller.LocalBinder) binder).getService();
                controller.setOnAccountListener(bridge);
                controller.setOnChannelListener(bridge);
                controller.setOnSessionListener(bridge);
                controller.setOnDeviceListener(bridge);
                controller.getAudioDevice().setOnAudioDeviceListener(bridge);
                startPoc();
                callback.onInitFinish();
            }

            public void onServiceDisconnected(ComponentName name) {
                // From here on the engine methods have no controller until the service connects
                // again.
                controller = null;
            }
        };
        context.bindService(service, connection, Context.BIND_AUTO_CREATE);
    }

    public void deInit() {
        // connection doubles as the bound flag, so a repeated deInit skips the service and only
        // releases HeaderUtils again.
        if (connection != null) {
            context.unbindService(connection);
            context.stopService(new Intent(context, Controller.class));
            connection = null;
            controller = null;
        }
        HeaderUtils.release();
    }

    public String getEnterprise() {
        return enterprise;
    }

    public Intent getIntent() {
        return pushIntent;
    }

    public void startPoc() {
        // Called on its own once the service connects. It needs enterprise, which init sets before
        // it binds.
        controller.startPoc(0, getEnterprise());
    }

    /**
     * PoC login with the TL account; the engine's domain is the enterprise given to init.
     */
    public void login(String tlAccount, String pwd) {
        controller.login(getEnterprise(), tlAccount, pwd);
    }

    public void logoutUser() {
        // The HTTP logout is fire-and-forget: its callback ignores both outcomes, and the engine
        // logout runs at once without waiting for it.
        HttpApi.logout(stringCallBack(new ITLCallback<String>() {
            public void onSuccess(String data) { }
            public void onFail(int errCode, String errMsg) { }
        }));
        controller.logout();
    }

    /**
     * The session has expired: the engine is stopped and started again, ready for the next login.
     */
    public void kickUser() {
        controller.killAndReloadPoc();
    }

    public void getChannelList() {
        // Asks for the channels of the user the engine is logged in as now.
        controller.getChannelList(controller.getCurrentSelfUid());
    }

    public void getChannelMembers(Channel channel) {
        // Recorded before the request so that the Bridge can tag the reply. The tag is whichever
        // cid was requested last.
        membersCid = channel.cid;
        controller.getChannelMembers(channel.cid, 0, channel.memberCount);
    }

    public void sessionCall(Channel channel) {
        controller.sessionCall(channel.type, channel.cid);
    }

    public void dismissAiAgent(int cid) {
        controller.sendU2U(0, EmcuUtils.packOAM_DismissAI(cid));
    }

    public void querySecretCodeChannelOwner(int cid) {
        controller.querySecretCodeChannelOwner(cid);
    }

    public void requestTalk() {
        // Talking and releasing are the same engine switch, turned on here and off in releaseTalk.
        controller.setPttOn(true);
    }

    public void releaseTalk() {
        controller.setPttOn(false);
    }

    /**
     * voiceState is the voice setting: off means undisturbed (received talk is not played).
     */
    public void setMuteState(boolean voiceState, int cid) {
        // The flag is inverted on the way in (voice on means undisturbed off), but the app
        // callback receives voiceState itself.
        controller.setUnDisturb(!voiceState);
        callback.onUnDisturbed(voiceState);
    }

    public void playHistoryRecord(int index, HistoryRecord record) {
        controller.getAudioDevice().playLastSpeaking(index, record.mediaData, record);
    }

    public void stopPlayHistory() {
        controller.getAudioDevice().stopPlayLastSpeaking();
    }

    /**
     * Voice history is kept in memory per session, as the engine's audio listener delivers it.
     */
    public synchronized void getAllHistoryRecordAsync(int sessionId) {
        ArrayList<HistoryRecord> records = history.get(sessionId);
        // Answered at once through the callback with a copy, so the app can keep or change the
        // list while new records are appended. An unknown session gives an empty list.
        callback.onHistoryRecordsReady(sessionId, records == null ? new ArrayList<>() : new ArrayList<>(records));
    }

    public synchronized void clearHistoryRecord(int uid, int cid) {
        // Removes every record of the session in one step; later records start a fresh list.
        history.remove(cid);
    }

    /**
     * Nothing keeps icons here: the engine hands the same icon to onUserIconUpdate, which TalkManager keeps.
     */
    public void setContactIcon(int uid, String url) {
    }

    public DeviceApi getDeviceApi() {
        // Null until the service is bound and again after deInit, so callers check it before
        // reporting.
        return controller == null ? null : deviceApi;
    }

    public class DeviceApi {
        /**
         * Reported to the PoC server as "longitude,latitude,speed".
         */
        public void reportGps(String longitude, String latitude, String speed) {
            // Example: ("116.4", "39.9", "0") is sent as "116.4,39.9,0".
            controller.reportGps(longitude + "," + latitude + "," + speed);
        }
    }

    /**
     * The engine's listeners, handed on to the app; engine status 5 (logged in elsewhere) is a kick-out.
     */
    private class Bridge implements OnAccountListener, OnChannelListener, OnSessionListener, OnDeviceListener, OnAudioDeviceListener {
        public void onSelfStateChange(int uid, int state, String nick) {
            // A kick-out goes only to onUserKickOut; every other state is forwarded as a normal
            // state change.
            if (state == Constants.UST_LOGIN_KICK_OUT) callback.onUserKickOut();
            else callback.onSelfStateChange(uid, state, nick);
        }
        /**
         * Engine reports with empty bodies, here and below, are dropped and reach no app callback.
         */
        public void onLogger(int severityLevel, String text) { }
        public void onFriendListGet(List<Contact> contacts) { callback.onFriendListGet(contacts); }
        public void onHibernateState(int state) { }
        public void onIconDownloadResult(boolean action, byte[] iconData) { callback.onIconDownloadResult(action, iconData); }
        public void onUserIconUpdate(int uid, String icon) { callback.onUserIconUpdate(uid, icon); }
        public void onUserNicknameChanged(boolean flag, int uid, String nick) { callback.onUserNickNameChanged(flag, uid, nick); }
        public void onUnDisturbed(boolean flag) { callback.onUnDisturbed(flag); }
        public void onPlayLast(int code, int uid, int cid) { }
        public void onUserDelete(boolean flag, String uid) { callback.onUserDelete(flag, uid); }
        public void onQueryUserInfoBySNResult(boolean flag, String uid, String errMsg) { callback.onQueryUserInfoBySNResult(flag, uid, errMsg); }
        public void onRemoveSNBindResult(boolean flag, int method, String errMsg) { callback.onRemoveSNBindResult(flag, method, errMsg); }
        public void onSetUserIconResult(boolean flag, int uid, String url) { callback.onSetUserIconResult(flag, uid, url); }
        public void onSetUserNickNameResult(boolean flag, int uid, String errMsg) { callback.onSetUserNickNameResult(flag, uid, errMsg); }

        public void onChannelListGet(List<Channel> channels) { callback.onChannelListGet(channels); }
        public void onChannelListUpdate(int n) { callback.onChannelListUpdate(n); }
        /**
         * The engine's reply has no cid of its own, so it is tagged with membersCid.
         */
        public void onChannelMemberListGet(List<Contact> members) { callback.onChannelMemberListGet(membersCid, members); }
        public void onChannelPresenceUpdate(int cid, int members, int present) { callback.onChannelPresenceUpdate(cid, members, present); }
        public void onPublicMessage(int cid, String message) { callback.onPublicMessage(cid, message); }
        public void onCreateChannelResult(boolean flag, int cid, String cause) { callback.onCreateChannelResult(flag, cid, cause); }
        public void onQueryChannelInfoResult(boolean flag, int cid, String msg) { callback.onQueryChannelInfoResult(flag, cid, msg); }
        public void onCreateSecretCodeChannelResult(boolean flag, int cid, String name, String pwd) { callback.onCreateSecretCodeChannelResult(flag, cid, name, pwd); }
        public void onJoinSecretCodeChannelResult(boolean flag, int cid, String msg) { callback.onJoinSecretCodeChannelResult(flag, cid, msg); }
        public void onQuerySecretCodeChannelPasswordResult(boolean flag, int cid, String pwd, String err) { callback.onQuerySecretCodeChannelPasswordResult(flag, cid, pwd, err); }
        public void onQuerySecretCodeChannelOwnerResult(boolean flag, int cid, int owner, String nick, String err) { callback.onQuerySecretCodeChannelOwnerResult(flag, cid, owner, nick, err); }
        public void onDeleteSecretCodeChannelResult(boolean flag, int cid, String err) { callback.onDeleteSecretCodeChannelResult(flag, cid, err); }
        public void onRemoveSecretCodeChannelMemberResult(boolean flag, int cid, String err) { callback.onRemoveSecretCodeChannelMemberResult(flag, cid, err); }
        public void onChangeSecretCodeChannelNameResult(boolean flag, int cid, String name, String err) { callback.onChangeSecretCodeChannelNameResult(flag, cid, name, err); }
        public void onChangeSecretCodeChannelPasswordResult(boolean flag, int cid, String pwd, String err) { callback.onChangeSecretCodeChannelPasswordResult(flag, cid, pwd, err); }
        public void onSendMessageToChannelResult(boolean flag, int cid, String errMsg) { callback.onSendMessageToChannelResult(flag, cid, errMsg); }

        public void onSessionReleased() { callback.onSessionReleased(); }
        public void onSessionEstablished(int type, int cid, String desc) { callback.onSessionEstablished(type, cid, desc); }
        public void onMonitorSessionSync(int type, int cid, List<Integer> onLineMembers) { }
        public void onSessionMonitored(int type, int cid, int uid) { callback.onSessionMonitored(type, cid, uid); }
        public void onSessionUnmonitored(int type, int cid, int uid) { callback.onSessionUnmonitored(type, cid, uid); }
        public void onSessionTalkIndicate(int cid, String name, boolean isSelf) { callback.onSessionTalkIndicate(cid, name, isSelf); }
        public void onDismissAiAgent(boolean success, String description) { callback.onDismissAiAgent(success, description); }
        public void onCallAiAgent(boolean success, String description) { callback.onCallAiAgent(success, description); }

        public void onAirplaneMode(boolean on) { }
        public void onGpsRequest(boolean on) { }
        public void onPlayerMeter(int vol) { }
        public void onTtsState(boolean ok) { }
        public void onVideoMonitorControl(boolean on, String pName) { }
        public void onGpsReportControl(boolean flag, int ts) { }

        public void onNewSpeakingCatched(HistoryRecord rec) {
            // Appending holds the same lock that the history read and clear use, so a read never
            // copies a list in mid-change; the app callback runs after the lock is released.
            synchronized (EvneLixManager.this) {
                // A session's list is created with its first record.
                history.computeIfAbsent(rec.session, k -> new ArrayList<>()).add(rec);
            }
            callback.onHistoryRecordUpdated(rec);
        }
        public void onStartPlaying(int eType, int index, int duration) { }
        public void onPlayStopped(int eType) { }
        /**
         * The engine's chosen output route reaches the app as the available output device.
         */
        public void onOutDeviceSelected(int eType) { callback.onAvailableOutDevice(eType); }
        public void onPlayLastSpeaking(int eType, int sum) { callback.onPlayLastSpeaking(eType, sum); }
        public void onPlayLastSpeakingEnd(int eType) { callback.onPlayLastSpeakingEnd(eType); }
        public void onRecorderMeter(int db) { }
    }

    /**
     * A user's reply carries the token that later calls send as a header.
     */
    private static IHttpCallBack<BaseBean<UserBean>> userCallBack(ITLCallback<UserBean> cb) {
        return new IHttpCallBack<BaseBean<UserBean>>() {
            // The token is saved before the caller's onSuccess runs, so requests made from
            // onSuccess already send it.
            public void onSuccess(Call call, BaseBean<UserBean> r) { saveToken(r.getResult()); cb.onSuccess(r.getResult()); }
            public void onFail(int code, String message) { cb.onFail(code, message); }
            public void onFail(Call call, Exception e) { fail(cb, e); }
            public void onFail(Call call, BaseBean<UserBean> r) { empty(cb, r); }
        };
    }

    private static IHttpCallBack<BaseBean<String>> stringCallBack(ITLCallback<String> cb) {
        // Shared by every call whose reply carries a plain string result.
        return new IHttpCallBack<BaseBean<String>>() {
            public void onSuccess(Call call, BaseBean<String> r) { cb.onSuccess(r.getResult()); }
            public void onFail(int code, String message) { cb.onFail(code, message); }
            public void onFail(Call call, Exception e) { fail(cb, e); }
            public void onFail(Call call, BaseBean<String> r) { empty(cb, r); }
        };
    }

    private static IHttpCallBack<BaseBean<ChannelPwdBean>> channelPwdCallBack(ITLCallback<ChannelPwdBean> cb) {
        // Shared by create and rename, which both answer with a ChannelPwdBean.
        return new IHttpCallBack<BaseBean<ChannelPwdBean>>() {
            public void onSuccess(Call call, BaseBean<ChannelPwdBean> r) { cb.onSuccess(r.getResult()); }
            public void onFail(int code, String message) { cb.onFail(code, message); }
            public void onFail(Call call, Exception e) { fail(cb, e); }
            public void onFail(Call call, BaseBean<ChannelPwdBean> r) { empty(cb, r); }
        };
    }
}
