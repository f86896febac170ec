/*
 * Runs an Android service, both bound and started, that drives a push-to-talk engine through text
 * commands and turns the engine's text acknowledgements into listener callbacks. Engine callbacks
 * arrive through onPocMsg, which posts each one as a Message to the static sHandler on the main
 * looper. ServiceHandler then routes them to doPocMsg and to the socket, SIM, wake-lock, GPS and
 * alarm helpers. Outgoing requests go through uiDelaySendPoc, and channel or user management
 * requests travel as bracketed ';'-separated text whose replies come back inside +POC:8A messages.
 * onPocStateReport keeps a small login state machine in the static currentUserState, and startPoc
 * must run before login because it creates the self contact ME. onCreate builds the handler,
 * receivers, audio and engine objects in that order, and onDestroy releases them and clears the
 * handler.
 */
package com.cymero.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.core.content.ContextCompat;

import com.cymero.sdk.entity.Channel;
import com.cymero.sdk.entity.Constants;
import com.cymero.sdk.entity.Contact;
import com.cymero.sdk.entity.OnAccountListener;
import com.cymero.sdk.entity.OnChannelListener;
import com.cymero.sdk.entity.OnDeviceListener;
import com.cymero.sdk.entity.OnSessionListener;
import com.cymero.sdk.entity.TLLogger;
import com.cymero.sdk.entity.TcpSock;
import com.cymero.sdk.entity.UdpSock;
import com.cymero.sdk.util.UUIDUtil;
import com.cymero.tlDev.AudioDeviceApi;
import com.cymero.tlDev.BlueMan;
import com.cymero.tlDev.PttDeviceIntf;
import com.evnelix.api.EvneLixManager;
import com.evnelix.utils.MyTcpSocket;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Most instance state here is read and written on the main looper, because every engine callback
 * is posted to sHandler before it is handled; only the friend-list hand-off also synchronizes on
 * the instance.
 */
public class Controller extends Service {
    /**
     * Outgoing channel-management commands start with this text. Inbound bracketed replies are
     * matched against it, so after splitting on ';' index 0 holds the management word, index 1
     * holds "channel" and index 2 holds the action.
     */
    static private final String SECRET_CODE_MESSAGE_PREFIX = "__management__;channel;";
    /**
     * Same layout as the channel prefix, but index 1 is "user"; replies starting with it go to
     * handleUserManageMessage.
     */
    private static final String SECRET_CODE_USER_MANAGE_MESSAGE_PREFIX = "__management__;user;";
    private static String TAG = "mCtrl";
    private static BlueMan blueMan = null;
    private static TtsDetector mTtsDetector;
    /**
     * -1 means the TextToSpeech engine has not reported yet, 0 means its init failed and 1 means
     * it succeeded; TtsDetector keeps polling while the value stays -1.
     */
    private static int mTtsState = -1;                    // TTS播放状态
    /**
     * Shared by onPocStateReport as the current state of its state machine; stopPocAndPause1s and
     * the kick-out and bad-account paths reset it to UST_UNINITIALIZED.
     */
    private static int currentUserState = Constants.UST_UNINITIALIZED;
    /**
     * Sent when the engine reports +POC:OPEN and when the state machine leaves UST_UNINITIALIZED
     * on an INITIALIZING report.
     */
    private final static String open_poc="AT+POC=0000000101";// 打开Poc通道指令
    private static final int XM_MAX_CHANNELS = 40;
    private static final String PING_ACTION = "com.cymero.sdk.rtc";
    private static final String PING_SEQ = "rtc.seq";
    /**
     * Each action string below is compared with field index 2 of a split management reply, so it
     * must match the reply text exactly.
     */
    private static final String SECRET_CODE_ACTION_CREATE_OK = "create_ok";
    private static final String SECRET_CODE_ACTION_CREATE_FAIL = "create_failed";
    private static final String SECRET_CODE_ACTION_JOIN_OK = "join_ok";
    private static final String SECRET_CODE_ACTION_JOIN_FAIL = "join_failed";
    private static final String SECRET_CODE_ACTION_PUB_MSG = "pub_msg";
    private static final String SECRET_CODE_ACTION_QUERY_OWNER_OK = "query_owner_ok";
    private static final String SECRET_CODE_ACTION_QUERY_OWNER_FAIL = "query_owner_failed";
    private static final String SECRET_CODE_ACTION_QUERY_PASSWORD_OK = "query_password_ok";
    private static final String SECRET_CODE_ACTION_QUERY_PASSWORD_FAIL = "query_password_failed";
    private static final String SECRET_CODE_ACTION_QUERY_CHANNEL_INFO_OK = "query_channel_ok";
    private static final String SECRET_CODE_ACTION_QUERY_CHANNEL_INFO_FAIL = "query_channel_failed";
    private static final String SECRET_CODE_ACTION_CHANGE_NAME_OK = "change_name_ok";
    private static final String SECRET_CODE_ACTION_CHANGE_NAME_FAIL = "change_name_failed";
    private static final String SECRET_CODE_ACTION_CHANGE_PASSWORD_OK = "change_password_ok";
    private static final String SECRET_CODE_ACTION_CHANGE_PASSWORD_FAIL = "change_password_failed";
    private static final String SECRET_CODE_ACTION_DELETE_OK = "delete_ok";
    private static final String SECRET_CODE_ACTION_DELETE_FAIL = "delete_failed";
    private static final String SECRET_CODE_ACTION_REMOVE_MEMBER_OK = "remove_member_ok";
    private static final String SECRET_CODE_ACTION_REMOVE_MEMBER_FAIL = "remove_member_failed";
    private static final String SECRET_CODE_ACTION_SET_ICON_OK = "set_icon_ok";
    private static final String SECRET_CODE_ACTION_SET_ICON_FAIL = "set_icon_failed";
    private static final String SECRET_CODE_ACTION_SET_NICKNAME_OK = "set_nick_ok";
    private static final String SECRET_CODE_ACTION_SET_NICKNAME_FAIL = "set_nick_failed";
    private static final String SECRET_CODE_ACTION_ICON_NOTIFY = "icon_notify";
    private static final String SECRET_CODE_ACTION_REMOVE_SN_OK = "sn_bind_removed";
    private static final String SECRET_CODE_ACTION_ICON_PREFIX = "icon_prefix";
    /**
     * Used only when no icon prefix has arrived, or when an ICON_PREFIX reply carries an empty
     * one.
     */
    private static final String DEFAULT_ICON_PREFIX = "https://icons.example/avatars/";
    /**
     * Sent synchronously by stopPocAndPause1s before the one-second pause.
     */
    private static final String poweroff="AT+POC=19000000";
    public static TextToSpeech mTTS = null;  //声明TTS对象
    private static PendingIntent pendingPing;
    /**
     * Incremented on every arming and stored in the alarm intent, so PingSender can tell the
     * newest alarm from a superseded one.
     */
    private static int rtc_seq = 0;
    /**
     * Starts at 1, not 0, so the first started activity raises it to 2 and reports nothing; the
     * foreground report fires only after every activity has stopped and one starts again.
     */
    private static int foregroundActivites = 1;   // app 在前台的Activity数量
    private static boolean pttOn = false;
    /**
     * Created in onCreate and set to null in onDestroy; the static entry points that use it
     * without a null check need the service to have been created.
     */
    private static Handler sHandler = null;
    private static final String pocWlTag = "algebra:poc_busy";
    private static String querySN;
    /**
     * Empty until an ICON_PREFIX reply arrives or makeFullIconUrl first needs it, at which point
     * the default prefix is filled in.
     */
    private static String sIconPrefix = "";
    private String mIconUrl;
    private String MyImei = null;
    private String MyIccid = null;
    private int AmrMode = 0;
    private Contact ME = null;     // 自己
    /**
     * Set from every +POC:86 report; a value of 0 or less means no session is established.
     */
    private int currentCid = 0;      // 当前会话ID
    private int currentUid = 0;
    /**
     * Number of channel items announced by +POC:0D; the list is handed to the listener once
     * myChannels reaches this size.
     */
    private int myChCount = 0;      // 频道计数
    private List<Channel> myChannels = new ArrayList<>();   // 频道List
    /**
     * Counts down once per +POC:81 member item, and the member list is delivered when it reaches
     * 0.
     */
    private int myMembCount = 0;    // 频道成员总数计数
    private List<Contact> myChMembers = null; // 频道成员List
    private int myFrdCount = 0;     // 自己好友分组中总数计数
    private List<Contact> myFriends = null;   // 自己的好友分组
    /**
     * Set by getFriendList and cleared once a friend list has been handed to onAccountListener, so
     * each request gets at most one delivery.
     */
    private boolean isFriendGetReq = false; // 是否有好友列表获取请求
    private TulApi tulApi = null;              // 和对讲代码的交互接口
    private NetiMan netiMan = null;            // 网络连接管理
    private AudioDeviceApi audioDeviceApi = null;       // 声音设备管理和控制
    private OnDeviceListener onDeviceListener = null;
    private final IBinder mBinder = new LocalBinder();  // service
    /**
     * Remembered when a monitor command is sent and reported back when +POC:07000000 confirms it;
     * mUnMonitorCid plays the same role for +POC:08.
     */
    private int mMonitorCid = -1;                 // 监听的频道id
    private int mUnMonitorCid = -1;               // 取消监听的频道id
    private Controller.MyLifecycleCallbacks aLifecycleCallbacks = null;       // Activity lifecycle
    private Controller.AirplaneReceiver airplaneReceiver = null;
    private Controller.ScreenReceiver mScreenReceiver = null;   // 屏幕广播监听
    /**
     * Engine-facing callbacks that may run on engine threads. Each one only packs its arguments
     * into a Message for sHandler, so the real work happens on the main looper, and nothing is
     * posted once onDestroy has cleared the handler.
     */
    private OnPocMessageListener onPocMsg = new OnPocMessageListener() {
        @Override
        public void onPocAck(String ack) {
            if (null != getHandler()) {
                getHandler().obtainMessage(MsgCode.PocMsg, ack).sendToTarget();
            }
        }

        @Override
        public void udpRequest(int op, byte[] params, int len) {
            if (null != getHandler()) {
                // The message carries arg1 = op, arg2 = len and obj = params; ServiceHandler
                // unpacks them in the same order for bridgeUdpReq.
                getHandler().obtainMessage(MsgCode.UdpReq, op, len, params).sendToTarget();
            }
        }

        @Override
        public void tcpRequest(int op, byte[] params, int len) {
            if (null != getHandler()) {
                getHandler().obtainMessage(MsgCode.TcpReq, op, len, params).sendToTarget();
            }
        }

        @Override
        public void setNetOn(boolean op) {
            if (null != getHandler()) {
                // The boolean is boxed into obj, and ServiceHandler casts it back to boolean.
                getHandler().obtainMessage(MsgCode.NetOnReq, op).sendToTarget();
            }
        }

        @Override
        public void simRequest(int op) {
            if (null != getHandler()) {
                getHandler().obtainMessage(MsgCode.SimReq, op, 0).sendToTarget();
            }
        }

        @Override
        public void wakelockRequest(int op) {
            if (null != getHandler()) {
                getHandler().obtainMessage(MsgCode.WakelockReq, op, 0).sendToTarget();
            }
        }

        @Override
        public void gpsRequest(boolean op) {
            if (null != getHandler()) {
                // The boolean travels as 1 or 0 in arg1 because obtainMessage takes ints; gpsReq
                // turns 1 back into true.
                getHandler().obtainMessage(MsgCode.GpsReq, op ? 1 : 0, 0).sendToTarget();
            }
        }

        @Override
        public void armRtc(int second) {
            if (null != getHandler()) {
                // arg1 records whether the seconds value was non-negative, but ServiceHandler
                // passes only arg2 on, so armRTC decides by sign alone. For example, 0 seconds
                // gives arg1 = 1 yet still cancels the alarm.
                getHandler().obtainMessage(MsgCode.ArmRTC, (second >= 0 ? 1 : 0), second).sendToTarget();
            }
        }

        @Override
        public void playerMeter(int value) {
            if (null != getHandler()) {
                getHandler().obtainMessage(MsgCode.PlayerMeter, value, 0).sendToTarget();
            }
        }
    };
    private UdpSock udpSock = null;
    private TcpSock tcpSock = null;
    /**
     * True while member items announced by +POC:0E are still arriving; getChannelMembers waits 200
     * ms before sending when it is set.
     */
    private AtomicBoolean GettingMembers = new AtomicBoolean(false);
    private PowerManager.WakeLock wlPocBusy = null;
    private PingSender pingSender = null;
    private MyTcpSocket mySock = null;
    /**
     * Holds the channel currently monitored by listenCh, or 0 when none is, which makes listenCh
     * alternate between monitoring and unmonitoring.
     */
    private int listened = 0;
    public OnAccountListener onAccountListener = null;
    private OnChannelListener onChannelListener = null;
    private OnSessionListener onSessionListener = null;

    public Controller() {
    }

    /**
     * Reports the end of speech to the engine after the given delay in milliseconds, using
     * sHandler, so the service must already be created.
     */
    public static void OnTtsFinished(int delay) {
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TulApi.ReportTtsState(MsgCode.TtsEnd, null, 0);
            }

        }, delay);
    }

    /**
     * Replaces any earlier detector and starts polling the TTS init state every 200 ms until
     * TTSListener has reported success or failure.
     */
    public static void OnTtsStarted() {
        mTtsDetector = new TtsDetector();
        sHandler.postDelayed(mTtsDetector, 200);
    }

    static String getImei(Controller controller) {
        return controller.MyImei;
    }

    /**
     * A count of 0 or less cancels the wake-up alarm; a positive count is a number of seconds. It
     * bumps rtc_seq first, so an alarm armed earlier is ignored by PingSender even if it is still
     * delivered.
     */
    private void armRTC(int op) {
        if (op <= 0) {
            cancelPendingPing();
        } else {
            rtc_seq++;
            scheduleNextPing(op);
        }
    }

    static boolean getFriendGetReq(Controller controller) {
        return controller.isFriendGetReq;
    }

    static List getFriends(Controller controller) {
        return controller.myFriends;
    }

    /**
     * Builds a PendingIntent with the same action and request code 0 as scheduleNextPing;
     * PendingIntent matching ignores extras, so this matches and cancels whichever sequence number
     * was armed.
     */
    private void cancelPendingPing() {
        Intent intent = new Intent(PING_ACTION);
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (null != am) {
            am.cancel(sender);
        }
    }

    /**
     * On API 26 and later it creates a low-importance channel with sound and vibration turned off,
     * so the ongoing notification updated on every talk indication stays silent. It returns the
     * same fixed id on every call.
     */
    private String createNotificationChannel() {
        // 在API>=26的时候创建通知渠道
        final String id = "evnelix_controller";
        final String name = "Controller";
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = NotificationChannels.createNotificationChannel(id, name, importance);
            channel.setSound(null, null);
            channel.enableVibration(false);
        }
        NotificationManager service = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.createNotificationChannel(channel);
        }
        return id;
    }

    static com.evnelix.utils.MyTcpSocket getMySock(Controller controller) {
        return controller.mySock;
    }

    /**
     * Creates the network manager and starts its receiver on the first request only; the op value
     * is just logged, and later calls do nothing until logout or onDestroy clears netiMan.
     */
    private void doNetiReq(boolean op) {
        if (null == netiMan) {
            TLLogger.Log().i(TAG, "create neti man: " + op);
            netiMan = new NetiMan(this);
            netiMan.startReceiver();
        }
    }

    /**
     * Parses one engine acknowledgement. A few exact literals are handled first. Otherwise
     * characters 0 to 7 form the prefix, such as "+POC:0D", and characters 7 to 9 are converted by
     * EmcuUtils.getUint8 into ret, which most cases use as a type or status. The remaining fields
     * sit at fixed character offsets after that.
     */
    private void doPocMsg(String msg) {
        TLLogger.Log().i(TAG, "<<< " + msg);

        // RDY starts the state machine, and OPEN marks the engine as opened and sends the open
        // command again.
        if (msg.equals("+POC:RDY")) {
            onPocStateReport(0, Constants.UST_INITIALIZING, null);
            return;
        } else if (msg.equals("OK") || msg.equals("ERROR")) {
            // ignore for now
            return;
        } else if (msg.equals("+POC:OPEN")) {
            onPocStateReport(0, Constants.UST_INITIALIZED, null);
            uiDelaySendPoc(open_poc, 0);
            return;
        }

        // Anything shorter than nine characters that is not one of the literals above cannot hold
        // a prefix plus code, so it is logged and dropped.
        if (msg.length() < 9) {
            TLLogger.Log().i(TAG, "unknow ack: " + msg);
            return;
        }

        String code = EmcuUtils.safeSubString(msg, 7, 9);
        int ret = EmcuUtils.getUint8(code);
        String prefix = EmcuUtils.safeSubString(msg, 0, 7);
        switch (prefix) {
            case "+POC:98":
                // Failure reports are decoded only for logging; no listener is told.
                int failCode = EmcuUtils.getUint32(EmcuUtils.safeSubString(msg, 7, 9));
                int pocid = EmcuUtils.getUint32(EmcuUtils.safeSubString(msg, 9, 17));
                TLLogger.Log().e(TAG, "ui_on_failed: " + failCode + ", " + pocid);
                return;
            case "+POC:07":
                // Only the exact all-zero reply counts as success, and the callback reports the
                // channel id saved when listenCh sent the monitor request.
                if (msg.equals("+POC:07000000") && null != onSessionListener && null != ME) {
                    onSessionListener.onSessionMonitored(ME.id, 0, mMonitorCid);
                }
                return;
            case "+POC:08":
                if (msg.equals("+POC:08000000") && null != onSessionListener && null != ME) {
                    onSessionListener.onSessionUnmonitored(ME.id, 0, mUnMonitorCid);
                }
                return;
            case "+POC:0D": // get channels
                // A non-zero ret leaves the previous list and count untouched. When ret is 0 the
                // count is read from offset 13 and the list is cleared so the following +POC:80
                // items rebuild it. An announced count of 0 delivers the empty list at once
                // because no item will follow.
                if (ret == 0) {
                    myChCount = EmcuUtils.getUint16(EmcuUtils.safeSubString(msg, 13));
                    TLLogger.Log().i(TAG, "get channels ret = " + myChCount);
                    myChannels.clear();
                    if (0 == myChCount && null != onChannelListener) {
                        onChannelListener.onChannelListGet(myChannels);
                    }
                }
                return;
            case "+POC:0E":
                // The member count is read without checking ret. With a count of 0 the list is
                // delivered right away holding only the self entry, and with a positive count
                // GettingMembers stays set until the last +POC:81 arrives.
                myMembCount = EmcuUtils.getUint16(EmcuUtils.safeSubString(msg, 13));
                TLLogger.Log().i(TAG, "get members ret = " + myMembCount);
                myChMembers = new ArrayList<>();
                if ((0 == myMembCount) && (null != onChannelListener) && null != ME) {
                    // 空频道也需要显示自己
                    Contact me = new Contact(ME.id, 3, true, ME.nick);
                    myChMembers.add(me);
                    onChannelListener.onChannelMemberListGet(myChMembers);
                }

                if (myMembCount > 0) {
                    GettingMembers.set(true);
                }
                return;
            case "+POC:0B":
            case "+POC:0C":
            case "+POC:8B":
                return;
            case "+POC:29":
                if (ret == 0) {
                    // The friend count here starts at offset 9, unlike the channel and member
                    // counts, which start at 13. A count of 0 answers a pending request at once
                    // with an empty list.
                    myFrdCount = EmcuUtils.getUint16(EmcuUtils.safeSubString(msg, 9));
                    myFriends = new ArrayList<Contact>();
                    if ((myFrdCount == 0) && isFriendGetReq) {
                        if (null != onAccountListener) {
                            onAccountListener.onFriendListGet(myFriends);
                        }
                        isFriendGetReq = false;
                    }
                }
                return;
            case "+POC:80":
                // channel item: [type][len][id][members][presence][name]
                int Clen = EmcuUtils.getUint16(EmcuUtils.safeSubString(msg, 13, 17));
                int chid = EmcuUtils.getUint32(EmcuUtils.safeSubString(msg, 17, 25));
                int maxp = EmcuUtils.getUint16(EmcuUtils.safeSubString(msg, 29, 33));
                int sess = EmcuUtils.getUint16(EmcuUtils.safeSubString(msg, 33, 37));
                String nick = EmcuUtils.getUcd16(EmcuUtils.safeSubString(msg, 37));
                TLLogger.Log().i(TAG, "get channels type = " + ret + " id = " + chid + ", " + nick);
                Channel ch = new Channel(ret, chid, nick);
                ch.memberCount = maxp;
                ch.presenceCount = sess;
                myChannels.add(ch);
                // Delivery waits until the list size equals the announced count, so a missing item
                // means no callback and an extra item arrives after the list was already
                // delivered.
                if (myChCount == myChannels.size()) {
                    if (null != onChannelListener) {
                        onChannelListener.onChannelListGet(myChannels);
                    }
                }
                return;
            case "+POC:81":
                // member item: [state][seq][id][nickname]
                int seq = EmcuUtils.getUint16(EmcuUtils.safeSubString(msg, 13, 17));
                int id = EmcuUtils.getUint32(EmcuUtils.safeSubString(msg, 17, 25));
                nick = EmcuUtils.getUcd16(EmcuUtils.safeSubString(msg, 25));
                // Each item decrements the announced count. For example, with a count of 2, the
                // second item brings it to 0, and the listener then receives the two members
                // followed by the self entry.
                myMembCount--;
                TLLogger.Log().i(TAG, "get members " + myMembCount + ", " + seq +
                        ", id = " + id + ", " + nick + ", st=" + ret);
                // Bit 2 of ret selects contact type 3 instead of 2, and bit 1 sets the third flag:
                // ret 3 gives type 3 and true, ret 2 gives type 3 and false, ret 1 gives type 2
                // and true.
                Contact member = new Contact(id, (ret & 2) > 0 ? 3 : 2,
                        (ret & 1) > 0, nick);
                myChMembers.add(member);
                if (myMembCount == 0) {
                    GettingMembers.set(false);
                    if (null != onChannelListener && null != ME) {
                        Contact me = new Contact(ME.id, 3, true, ME.nick);
                        myChMembers.add(me);
                        onChannelListener.onChannelMemberListGet(myChMembers);
                    }
                }
                return;
            case "+POC:92":
                // friend item: [state][seq][id][nickname]
                seq = EmcuUtils.getUint16(EmcuUtils.safeSubString(msg, 13, 17));
                id = EmcuUtils.getUint32(EmcuUtils.safeSubString(msg, 17, 25));
                nick = EmcuUtils.getUcd16(EmcuUtils.safeSubString(msg, 25));
                // The countdown and the delivery check run under the instance lock, the same lock
                // getFriendList's posted check takes, so the list is handed over only once per
                // request.
                myFrdCount--;
                TLLogger.Log().i(TAG, "get friends " + myFrdCount + ", " + seq +
                        ", id = " + id + ", " + nick + ", st=" + ret);
                Contact frd = new Contact(id, (ret & 2) > 0 ? 3 : 2,
                        false, nick);
                myFriends.add(frd);
                synchronized (this) {
                    if ((myFrdCount == 0) && isFriendGetReq) {
                        if (null != onAccountListener) {
                            onAccountListener.onFriendListGet(myFriends);
                        }
                        isFriendGetReq = false;
                    }
                }
                return;
            case "+POC:19":
                onPocStateReport(0, Constants.UST_PWR_DOWN, null);
                return;
            case "+POC:82": // self state
                // +POC:82 01:offline
                // +POC:82 02:online
                if (ret == 2) {     // online
                    if (null != ME) {
                        // The online report overwrites the self id and nick that login had reset,
                        // and these are the values onPocStateReport then forwards.
                        ME.id = EmcuUtils.getUint32(EmcuUtils.safeSubString(msg, 9, 17));
                        ME.nick = EmcuUtils.getUcd16(EmcuUtils.safeSubString(msg, 17));
                        TLLogger.Log().i(TAG, "online " + ME.id + ", nick=" + ME.nick);
                        onPocStateReport(ME.id, Constants.UST_ONLINE, ME.nick);
                    }
                } else if (ret == 1 || ret == 0) {      // offline
                    if (null != ME) {
                        // The id in an offline report is parsed only for the log; the state report
                        // uses the id already stored in ME.
                        int myidMakeSureOffline = EmcuUtils.getUint32(EmcuUtils.safeSubString(msg, 9));
                        TLLogger.Log().i(TAG, "offline " + myidMakeSureOffline);
                        onPocStateReport(ME.id, Constants.UST_OFFLINE, ME.nick);
                    }
                } else {
                    if (ret == 8) {     // error code
                        // Error mapping: -6 is a kick-out, -7, -8, -10 and -11 mean a bad account,
                        // -1 to -5 mean not logged in, and any other value, such as -9 or a
                        // positive number, is only logged.
                        int err = EmcuUtils.getSint32(EmcuUtils.safeSubString(msg, 9, 17));
                        TLLogger.Log().i(TAG, "onPocStateReport: " + err);
                        if (err == -6) {
                            onPocStateReport(0, Constants.UST_LOGIN_KICK_OUT, null);
                        } else if (err == -11 || err == -10 || err == -8 || err == -7) {
                            onPocStateReport(0, Constants.UST_BAD_ACCOUNT, null);
                        } else if (err < 0 && err >= -5) {
                            onPocStateReport(0, Constants.UST_NO_LOGIN, null);
                        } else {
                            TLLogger.Log().i(TAG, "unprocessed: " + err);
                        }
                    }
                }
                return;
            case "+POC:83": // talk indication
                int chx = EmcuUtils.getUint32(EmcuUtils.safeSubString(msg, 9, 17));
                // An id of -1 ends the talk indication, and the notification returns to its
                // default text; any other id names the talking peer, and ret 1 marks talking.
                if (chx == -1) {
                    TLLogger.Log().i(TAG, "over " + EmcuUtils.getUint32(EmcuUtils.safeSubString(msg, 9)));
                    reportMediaStatus(chx, null, true);
                } else {
                    String name = EmcuUtils.getUcd16(EmcuUtils.safeSubString(msg, 17));
                    TLLogger.Log().i(TAG, "listen " + name);
                    reportMediaStatus(chx, name, ret == 1);
                }
                return;
            case "+POC:8A":
                // wrapped message, handled after the switch
                break;
            case "+POC:90":
                int state = EmcuUtils.getUint8(EmcuUtils.safeSubString(msg, 9));
                if (null != onAccountListener) {
                    onAccountListener.onHibernateState(state);
                }
                return;
            case "+POC:86": // session established / released
                // Every +POC:86 report overwrites the current session id; a positive id means a
                // session is established, with ret as its type, and 0 or a negative id means it
                // was released.
                currentCid = EmcuUtils.getUint32(EmcuUtils.safeSubString(msg, 9, 17));
                if (currentCid > 0) {
                    String name = EmcuUtils.getUcd16(EmcuUtils.safeSubString(msg, 17));
                    TLLogger.Log().i(TAG, "cid = " + currentCid + " ch = " + name);
                    if (null != onSessionListener) {
                        onSessionListener.onSessionEstablished(ret, currentCid, name);
                    }
                } else {
                    if (null != onSessionListener)
                        onSessionListener.onSessionReleased();
                }
                return;
            case "+POC:85": // channel update
                if (ret == 0) {
                    // ret 0 announces a new channel count, which the listener can answer with a
                    // fresh getChannelList; ret 1 carries one channel's id, member count and
                    // present count at fixed offsets.
                    int chcount = EmcuUtils.getUint16(EmcuUtils.safeSubString(msg, 9, 13));
                    if (null != onChannelListener) {
                        onChannelListener.onChannelListUpdate(chcount);
                    }
                } else if (ret == 1) {
                    int cid = EmcuUtils.getUint32(EmcuUtils.safeSubString(msg, 9, 17));
                    int mupc = EmcuUtils.getUint16(EmcuUtils.safeSubString(msg, 17, 21));
                    int sesc = EmcuUtils.getUint16(EmcuUtils.safeSubString(msg, 21, 25));
                    TLLogger.Log().i(TAG, "session " + cid + " : " + sesc + "/" + mupc);
                    if (null != onChannelListener) {
                        onChannelListener.onChannelPresenceUpdate(cid, mupc, sesc);
                    }
                }
                return;
            case "+POC:91": // create channel
                // The two-character code is read again here as result: 255 is a failure, while 1
                // or 2 is a success that also requests the channel list again. Any other value
                // calls no listener.
                int result = EmcuUtils.getUint32(EmcuUtils.safeSubString(msg, 7, 9));
                id = EmcuUtils.getUint32(EmcuUtils.safeSubString(msg, 9, 17));
                String desc = EmcuUtils.getUcd16(EmcuUtils.safeSubString(msg, 17, msg.length()));
                // With no description text, the failure message falls back to a fixed Chinese text
                // saying the temporary-channel limit was reached.
                if(TextUtils.isEmpty(desc)){
                    desc = "超过临时频道数量上限";
                }
                if (result == 255) {
                    onChannelListener.onCreateChannelResult(false, id, desc);
                } else if (result == 1 || result == 2) {
                    onChannelListener.onCreateChannelResult(true, id, null);
                    getChannelList(currentUid);
                }
                // Unlike the other cases this ends with break, not return, so execution continues
                // to the bracket extraction after the switch, just as it does for +POC:8A.
                break;
            case "+POC:93":  // last
                int last  = EmcuUtils.getUint32(EmcuUtils.safeSubString(msg, 9, 17));
                int index = EmcuUtils.getUint32(EmcuUtils.safeSubString(msg, 17, 25));
                if (null != onAccountListener) {
                    onAccountListener.onPlayLast(ret, last, index);
                }
                return;
            case "+POC:96": // gps report control
                // The payload is decoded and split on ';'. Exactly three fields turn reporting on,
                // with the third field parsed as an int and passed as the interval; any other
                // field count turns reporting off and passes -1.
                String[] p = EmcuUtils.getUcd16(EmcuUtils.safeSubString(msg, 9, msg.length())).split(";");
                if (p.length == 3) {
                    if (null != onDeviceListener) {
                        onDeviceListener.onGpsReportControl(true, Integer.parseInt(p[2]));
                    }
                } else {
                    if (null != onDeviceListener) {
                        onDeviceListener.onGpsReportControl(false, -1);
                    }
                }
                return;
            default:
                TLLogger.Log().i(TAG, "drop ack: " + msg);
                return;
        }

        //! 剥离消息格式
        String realMessage = EmcuUtils.safeSubString(msg, msg.indexOf("[") + 1, msg.indexOf("]"));
        TLLogger.Log().e(TAG, "realMessage : " + realMessage);
        // The text between the first '[' and the first ']' is split on ';'. For example
        // "[__management__;channel;join_ok;12]" gives the action join_ok at index 2 and 12 at
        // index 3.
        String[] secretCodes = realMessage.split(";");
        // Text matching neither management prefix is dropped without a log entry.
        if (realMessage.startsWith(SECRET_CODE_MESSAGE_PREFIX)) {
            handleSecretCodeChannelMessage(secretCodes);
        } else if (realMessage.startsWith(SECRET_CODE_USER_MANAGE_MESSAGE_PREFIX)) {
            handleUserManageMessage(secretCodes);
        }
    }

    /**
     * For START, params holds the address bytes and len carries the port instead of a length. Only
     * one TCP socket exists at a time, so a second START is ignored until STOP or CLOSE clears
     * tcpSock.
     */
    private void doTcpReq(int op, byte[] params, int len) {
        if (op == Constants.SockReq.START) {
            TLLogger.Log().d(TAG, "start tcp sock thread to " + EmcuUtils.ipBytes2Str(params) + ":" + len);
            if (null == tcpSock) {
                // The socket gets sHandler, so anything it posts comes back through the same
                // main-looper handler.
                tcpSock = new TcpSock(sHandler, EmcuUtils.ipBytes2Str(params), len);
                tcpSock.start();
            }
        } else if (op == Constants.SockReq.DATA) {
            if (null != tcpSock) {
                tcpSock.sendData(params, len);
            }
        } else if (op == Constants.SockReq.STOP) {
            if (null != tcpSock) {
                tcpSock.stopTcp();
                try {
                    // STOP waits at most 500 ms for the socket thread to end, then drops the
                    // reference whether or not it has ended; CLOSE drops it without waiting.
                    tcpSock.join(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                tcpSock = null;
            }
        } else if (op == Constants.SockReq.CLOSE) {
            if (null != tcpSock) {
                tcpSock.closeTcp();
                tcpSock = null;
            }
        }
    }

    /**
     * Mirrors doTcpReq with the same op codes and with the port carried in len; the UDP socket is
     * not given the handler.
     */
    private void doUdpReq(int op, byte[] params, int len) {
        if (op == Constants.SockReq.START) {
            TLLogger.Log().d(TAG, "start udp sock thread to " + EmcuUtils.ipBytes2Str(params) + ":" + len);
            if (null == udpSock) {
                udpSock = new UdpSock(EmcuUtils.ipBytes2Str(params), len);
                udpSock.start();
            }
        } else if (op == Constants.SockReq.DATA) {
            if (null != udpSock) {
                udpSock.sendData(params, len);
            }
        } else if (op == Constants.SockReq.STOP) {
            if (null != udpSock) {
                udpSock.stopUdp();
                try {
                    udpSock.join(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                udpSock = null;
            }
        } else if (op == Constants.SockReq.CLOSE) {
            if (null != udpSock) {
                udpSock.closeUdp();
                udpSock = null;
            }
        }
    }

    static OnDeviceListener getOnDeviceListener(Controller controller) {
        return controller.onDeviceListener;
    }

    static void setFriendGetReq(Controller controller, boolean isFriendGetReq) {
        controller.isFriendGetReq = isFriendGetReq;
    }

    static void setMySock(Controller controller, MyTcpSocket mySock) {
        controller.mySock = mySock;
    }

    /**
     * Both branches build the same ongoing, silent notification. They differ only in whether
     * tapping it opens the intent registered with the manager, and when none is registered the
     * content intent is left null.
     */
    private Notification getNotification(SpannableString info) {
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        String id = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            id = createNotificationChannel();
        } else {
            id = "evnelix_controller";
        }
        if (EvneLixManager.getInstance().getIntent() == null) {
            builder.setContentTitle(getString(R.string.str_notifTitle))
                    .setContentText(info)
                    .setSmallIcon(R.drawable.evnelix_logo_r)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.speak_btn_linking))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false)
                    .setSound(null, null)
                    .setContentIntent(null)
                    .setOngoing(true);
        } else {
            builder.setContentIntent(PendingIntent.getActivity(this, 0,
                            EvneLixManager.getInstance().getIntent(), PendingIntent.FLAG_IMMUTABLE))
                    .setSmallIcon(R.drawable.evnelix_logo_r)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.speak_btn_linking))
                    .setWhen(System.currentTimeMillis())
                    .setSound(null, null)
                    .setAutoCancel(false)
                    .setContentTitle(getString(R.string.str_notifTitle))
                    .setContentText(info)
                    .setOngoing(true);
        }

        // Notifications on API 26 and later must name an existing channel, which is why
        // getNotification calls createNotificationChannel first on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(id);
        }
        return builder.build();
    }

    private void gpsReq(int op) {
        if (null != onDeviceListener) {
            onDeviceListener.onGpsRequest(op == 1);
        }
    }

    static void armRtcOn(Controller controller, int op) {
        controller.armRTC(op);
    }

    /**
     * Fields are read by fixed position with no length check, so every reply must carry the field
     * count its action expects. A non-numeric id field throws NumberFormatException out of
     * doPocMsg, and an unknown action is ignored.
     */
    private void handleSecretCodeChannelMessage(String[] secretCodes) {
        String action = secretCodes[2];
        switch (action) {
            case SECRET_CODE_ACTION_JOIN_OK:
                int cid = Integer.parseInt(secretCodes[3]);
                onChannelListener.onJoinSecretCodeChannelResult(true, cid, null);
                break;
            case SECRET_CODE_ACTION_JOIN_FAIL: {
                String err = secretCodes[3];
                onChannelListener.onJoinSecretCodeChannelResult(false, -1, err);
            }
            break;
            case SECRET_CODE_ACTION_CREATE_OK:
                int id = Integer.parseInt(secretCodes[3]);
                String pCode = secretCodes[4];
                onChannelListener.onCreateSecretCodeChannelResult(true, id, pCode, null);
                break;
            case SECRET_CODE_ACTION_CREATE_FAIL: {
                String errMsg = secretCodes[3];
                onChannelListener.onCreateSecretCodeChannelResult(false, -1, "", errMsg);
            }
            break;
            case SECRET_CODE_ACTION_QUERY_OWNER_OK: {
                int cid1 = Integer.parseInt(secretCodes[3]);
                int owner = Integer.parseInt(secretCodes[4]);
                String ownerNickName = secretCodes[5];
                onChannelListener.onQuerySecretCodeChannelOwnerResult(true, cid1, owner, ownerNickName, null);
            }
                break;
            case SECRET_CODE_ACTION_QUERY_OWNER_FAIL: {
                int cid1 = Integer.parseInt(secretCodes[3]);
                String errorMsg = secretCodes[4];
                onChannelListener.onQuerySecretCodeChannelOwnerResult(false, cid1, -1, null, errorMsg);
            }
            break;
            case SECRET_CODE_ACTION_QUERY_PASSWORD_OK: {
                int cid2 = Integer.parseInt(secretCodes[3]);
                String pass = secretCodes[4];
                onChannelListener.onQuerySecretCodeChannelPasswordResult(true, cid2, pass, null);
            }
            break;
            case SECRET_CODE_ACTION_QUERY_PASSWORD_FAIL: {
                int cid2 = Integer.parseInt(secretCodes[3]);
                String errorMsg = secretCodes[4];
                onChannelListener.onQuerySecretCodeChannelPasswordResult(false, cid2, "", errorMsg);
            }
            break;
            case SECRET_CODE_ACTION_QUERY_CHANNEL_INFO_OK: {
                int cid3 = Integer.parseInt(secretCodes[3]);
                onChannelListener.onQueryChannelInfoResult(true, cid3, null);
            }
            break;
            case SECRET_CODE_ACTION_QUERY_CHANNEL_INFO_FAIL:
                String errorMsg = "";
                int code = -1;
                try {
                    // A failure field containing "password" is the whole message and the code
                    // stays -1; otherwise field 3 is the numeric code and field 4 the message.
                    // Parse or index errors are logged, and the listener is still called with
                    // whatever was set.
                    if (secretCodes[3].contains("password")) {
                        errorMsg = secretCodes[3];
                    } else {
                        code = Integer.parseInt(secretCodes[3]);
                        errorMsg = secretCodes[4];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onChannelListener.onQueryChannelInfoResult(false, code, errorMsg);
                break;
            case SECRET_CODE_ACTION_CHANGE_NAME_OK: {
                int cid4 = Integer.parseInt(secretCodes[3]);
                String name = secretCodes[4];
                onChannelListener.onChangeSecretCodeChannelNameResult(true, cid4, name, null);
            }
                break;
            case SECRET_CODE_ACTION_CHANGE_NAME_FAIL: {
                int cid4 = Integer.parseInt(secretCodes[3]);
                String err = secretCodes[4];
                onChannelListener.onChangeSecretCodeChannelNameResult(false, cid4, null, err);
            }
            break;
            case SECRET_CODE_ACTION_CHANGE_PASSWORD_OK: {
                int cid5 = Integer.parseInt(secretCodes[3]);
                String pCode1 = secretCodes[4];
                onChannelListener.onChangeSecretCodeChannelPasswordResult(true, cid5, pCode1, null);
            }
                break;
            case SECRET_CODE_ACTION_CHANGE_PASSWORD_FAIL: {
                int cid5 = Integer.parseInt(secretCodes[3]);
                String error = secretCodes[4];
                onChannelListener.onChangeSecretCodeChannelPasswordResult(false, cid5, "", error);
            }
            break;
            case SECRET_CODE_ACTION_REMOVE_MEMBER_OK: {
                int cid6 = Integer.parseInt(secretCodes[3]);
                onChannelListener.onRemoveSecretCodeChannelMemberResult(true, cid6, null);
            }
                break;
            case SECRET_CODE_ACTION_REMOVE_MEMBER_FAIL: {
                int cid6 = Integer.parseInt(secretCodes[3]);
                String error = secretCodes[4];
                onChannelListener.onRemoveSecretCodeChannelMemberResult(false, cid6, error);
            }
            break;
            case SECRET_CODE_ACTION_DELETE_OK:
                int cid7 = Integer.parseInt(secretCodes[3]);
                onChannelListener.onDeleteSecretCodeChannelResult(true, cid7, null);
                break;
            case SECRET_CODE_ACTION_DELETE_FAIL: {
                String error = secretCodes[3];
                onChannelListener.onDeleteSecretCodeChannelResult(false, -1, error);
            }
            break;
            case SECRET_CODE_ACTION_ICON_NOTIFY: {
                int cid8 = Integer.parseInt(secretCodes[3]);
                // Field 5 is preferred as the icon; when it is empty the icon comes from field 4
                // instead. Either value is turned into a full URL before it is stored on the self
                // contact and reported.
                mIconUrl = secretCodes[5];
                String icon = makeFullIconUrl(mIconUrl);
                if (TextUtils.isEmpty(icon)) {
                    mIconUrl = secretCodes[4];
                    icon = makeFullIconUrl(mIconUrl);
                }
                ME.setIcon(icon);
                onAccountListener.onUserIconUpdate(cid8, icon);
            }
            break;
            case SECRET_CODE_ACTION_REMOVE_SN_OK:
                // These id fields are parsed only for their validity, so a bad field aborts the
                // case before the listener runs; the result reports -1 as the id.
                Integer.parseInt(secretCodes[3]);
                onAccountListener.onRemoveSNBindResult(true, -1, null);
                break;
            case 	SECRET_CODE_ACTION_ICON_PREFIX: {
                // An empty prefix in the reply falls back to the default, so makeFullIconUrl
                // always has a non-empty prefix afterwards.
                Integer.parseInt(secretCodes[3]);
                sIconPrefix = secretCodes[4];
                if (TextUtils.isEmpty(sIconPrefix)) {
                    sIconPrefix = DEFAULT_ICON_PREFIX;
                }
            }
            break;
            case SECRET_CODE_ACTION_PUB_MSG: {
                int channelId = Integer.parseInt(secretCodes[3]);
                String message = secretCodes[4];
                onChannelListener.onPublicMessage(channelId, message);
            }
            break;
            case SECRET_CODE_ACTION_SET_ICON_OK: {
                Integer.parseInt(secretCodes[3]);
                onAccountListener.onSetUserIconResult(true, -1, null);
            }
            break;
            case SECRET_CODE_ACTION_SET_ICON_FAIL: {
                int uid = Integer.parseInt(secretCodes[3]);
                String error = secretCodes[4];
                onAccountListener.onSetUserIconResult(false, uid, error);
            }
            break;
            case SECRET_CODE_ACTION_SET_NICKNAME_OK: {
                int uid = Integer.parseInt(secretCodes[3]);
                String nickName = secretCodes[4];
                // In the channel variant the nickname field is read but the success callback
                // receives null as its third argument, whereas the user variant passes the
                // nickname.
                onAccountListener.onSetUserNickNameResult(true, uid, null);
            }
            break;
            case SECRET_CODE_ACTION_SET_NICKNAME_FAIL: {
                int uid = Integer.parseInt(secretCodes[3]);
                String error = secretCodes[4];
                onAccountListener.onSetUserNickNameResult(false, uid, error);
            }
            break;
        }
    }

    /**
     * Handles replies that begin with the user-management prefix. Field positions work as in the
     * channel handler, and unknown actions are logged.
     */
    private void handleUserManageMessage(String[] secretCodes) {
        String action = secretCodes[2];
        switch (action) {
            case SECRET_CODE_ACTION_SET_NICKNAME_OK: {
                int uid = Integer.parseInt(secretCodes[3]);
                String nickName = secretCodes[4];
                // On success the third argument carries the new nickname taken from field 4.
                onAccountListener.onSetUserNickNameResult(true, uid, nickName);
                break;
            }
            case SECRET_CODE_ACTION_SET_NICKNAME_FAIL: {
                int uid = Integer.parseInt(secretCodes[3]);
                String error = secretCodes[4];
                onAccountListener.onSetUserNickNameResult(false, uid, error);
            }
            break;
            case SECRET_CODE_ACTION_SET_ICON_OK: {
                int uid = Integer.parseInt(secretCodes[3]);
                onAccountListener.onSetUserIconResult(true, uid, null);
            }
            break;
            case SECRET_CODE_ACTION_SET_ICON_FAIL: {
                int uid = Integer.parseInt(secretCodes[3]);
                String error = secretCodes[4];
                onAccountListener.onSetUserIconResult(false, uid, error);
            }
            break;
            case SECRET_CODE_ACTION_REMOVE_SN_OK:
                int cid = Integer.parseInt(secretCodes[3]);
                onAccountListener.onRemoveSNBindResult(true, cid, null);
                break;
            case SECRET_CODE_ACTION_ICON_PREFIX: {
                Integer.parseInt(secretCodes[3]);
                sIconPrefix = secretCodes[4];
                if (TextUtils.isEmpty(sIconPrefix)) {
                    sIconPrefix = DEFAULT_ICON_PREFIX;
                }
            }
            break;
            case SECRET_CODE_ACTION_ICON_NOTIFY: {
                int cid1 = Integer.parseInt(secretCodes[3]);
                mIconUrl = secretCodes[5];
                String icon = makeFullIconUrl(mIconUrl);
                if (TextUtils.isEmpty(icon)) {
                    mIconUrl = secretCodes[4];
                    icon = makeFullIconUrl(mIconUrl);
                }
                // Unlike the channel variant, the icon is stored on the contact with that id
                // through the manager, not on the self contact.
                EvneLixManager.getInstance().setContactIcon(cid1, icon);
                onAccountListener.onUserIconUpdate(cid1, icon);
            }
            break;
            case SECRET_CODE_ACTION_PUB_MSG: {
                int channelId = Integer.parseInt(secretCodes[3]);
                String message = secretCodes[4];
                onChannelListener.onPublicMessage(channelId, message);
            }
            break;
            // These extra actions check their listener for null first, unlike the cases above, and
            // the AI-agent failures take their message from field 4.
            case "user_deleted":
                if (null != onAccountListener) {
                    onAccountListener.onUserDelete(true, secretCodes[3]);
                }
                break;
            case "nickname_notify":
                if (null != onAccountListener) {
                    cid = Integer.parseInt(secretCodes[3]);
                    onAccountListener.onUserNicknameChanged(true, cid, secretCodes[4]);
                }
                break;
            case "call_ai_agent_ok":
                if (onSessionListener != null) {
                    onSessionListener.onCallAiAgent(true, null);
                }
                break;
            case "call_ai_agent_failed":
                if (onSessionListener != null) {
                    onSessionListener.onCallAiAgent(false, secretCodes[4]);
                }
                break;
            case "dismiss_ai_agent_ok":
                if (onSessionListener != null) {
                    onSessionListener.onDismissAiAgent(true, null);
                }
                break;
            case "dismiss_ai_agent_failed":
                if (onSessionListener != null) {
                    onSessionListener.onDismissAiAgent(false, secretCodes[4]);
                }
                break;
            default:
                TLLogger.Log().i(TAG, "unknow u2u Ack: " + action);
                break;
        }
    }

    static void bridgeNetiReq(Controller controller, boolean op) {
        controller.doNetiReq(op);
    }

    public static boolean isPttPressed() {
        return pttOn;
    }

    static void bridgePocMsg(Controller controller, String msg) {
        controller.doPocMsg(msg);
    }

    static void bridgeTcpReq(Controller controller, int op, byte[] params, int len) {
        controller.doTcpReq(op, params, len);
    }

    static void bridgeUdpReq(Controller controller, int op, byte[] params, int len) {
        controller.doUdpReq(op, params, len);
    }

    static void bridgeGpsReq(Controller controller, int op) {
        controller.gpsReq(op);
    }

    /**
     * Empty input returns an empty string, and input already containing "://" is returned
     * unchanged. Anything else is treated as a file name under the icon prefix, with a 48 by 48
     * resize query appended; for example "a.png" becomes the prefix, then "a.png", then the query.
     */
    private String makeFullIconUrl(String icon) {
        if (TextUtils.isEmpty(icon)) {
            return "";
        }

        if (icon.contains("://")) {
            return icon;
        }

        if (TextUtils.isEmpty(sIconPrefix)) {
            sIconPrefix = DEFAULT_ICON_PREFIX;
        }

        return sIconPrefix + icon + "?x-oss-process=image/resize,h_48,w_48";
    }

    static void bridgeSimReq(Controller controller, int op) {
        controller.simReq(op);
    }

    static void bridgeWakelockReq(Controller controller, int op) {
        controller.wakelockReq(op);
    }

    /**
     * Network-up reports 3 to the engine after a reconfiguration and 1 otherwise, and also posts
     * pppOn, which ServiceHandler only logs; network-down reports 0. It uses sHandler, so the
     * service must be created.
     */
    public static void onPPPStateTurnOn(boolean on, boolean reset) {
        TLLogger.Log().i(TAG, "neti report on=" + on + ", rcfg=" + reset);
        if (on) {
            Message m = sHandler.obtainMessage(MsgCode.pppOn, on ? 1 : 0, reset ? 1 : 0);
            sHandler.sendMessage(m);
            TulApi.ReportNetiState(reset ? 3 : 1);
        } else {
            TulApi.ReportNetiState(0);
        }
    }

    /**
     * Kick-out and bad-account reports are handled before the state switch. They notify the
     * listener, restart the engine and force UST_UNINITIALIZED, so the switch below then ignores
     * them.
     */
    private void onPocStateReport(int uid, int status, String uni) {
        Log.e(TAG, "reportPocStatus, uid=" + uid + ", status=" + status + ", " + uni +
                ", at state=" + currentUserState);

        // Kick-out reports the self id and account name from ME, which startPoc and login fill in,
        // and killAndReloadPoc then blocks the calling thread for one second.
        if (status == Constants.UST_LOGIN_KICK_OUT) {
            if (null != onAccountListener) {
                onAccountListener.onSelfStateChange(ME.id, Constants.UST_LOGIN_KICK_OUT, ME.name);
            }
            killAndReloadPoc();
            currentUserState = Constants.UST_UNINITIALIZED;
        } else if (status == Constants.UST_BAD_ACCOUNT) {
            if (null != onAccountListener) {
                onAccountListener.onSelfStateChange(uid, Constants.UST_BAD_ACCOUNT, uni);
            }
            killAndReloadPoc();
            currentUserState = Constants.UST_UNINITIALIZED;
        }

        // Transitions: UNINITIALIZED goes to INITIALIZED on an INITIALIZING report, INITIALIZED
        // goes to ONLINE on an ONLINE report, and once ONLINE or OFFLINE every status is copied
        // through. Reports that fit no transition are dropped or only forwarded.
        switch (currentUserState) {
            case Constants.UST_UNINITIALIZED:
                // The open command is posted with no delay, while the tone switch and tone volume
                // use 5 ms, so those two reach the engine after the open command.
                if (status == Constants.UST_INITIALIZING) {
                    uiDelaySendPoc(open_poc, 0);
                    setEnNotifyTone(true, true);
                    setToneVolume(6);
                    currentUserState = Constants.UST_INITIALIZED;
                    if (null != onAccountListener) {
                        onAccountListener.onSelfStateChange(0, Constants.UST_INITIALIZING, "");
                    }
                }
                break;
            case Constants.UST_INITIALIZED:
                // Only this transition records the uid in currentUid, which getCurrentSelfUid
                // falls back to when ME is null.
                if (status == Constants.UST_ONLINE) {
                    currentUserState = Constants.UST_ONLINE;
                    currentUid = uid;
                    if (null != onAccountListener) {
                        onAccountListener.onSelfStateChange(uid, Constants.UST_ONLINE, uni);
                    }
                } else if (status == Constants.UST_OFFLINE) {
                    TLLogger.Log().i(TAG, "pre-login SUCCESSFUL.");
                    if (null != onAccountListener) {
                        onAccountListener.onSelfStateChange(uid, Constants.UST_NO_LOGIN, uni);
                    }
                } else if (status == Constants.UST_NO_LOGIN) {
                    if (null != onAccountListener) {
                        onAccountListener.onSelfStateChange(uid, Constants.UST_NO_LOGIN, uni);
                    }
                }
                break;
            // Once online or offline, any status becomes the new state, including
            // UST_INITIALIZING, which would leave the machine in a state the switch only logs.
            case Constants.UST_OFFLINE:
            case Constants.UST_ONLINE:
                currentUserState = status;
                if (null != onAccountListener) {
                    onAccountListener.onSelfStateChange(uid, status, uni);
                }
                break;
            default:
                TLLogger.Log().d(TAG, "reportPocStatus ---> drop report.");
                break;
        }
    }

    static String getTag() {
        return TAG;
    }

    static BlueMan getBlueMan() {
        return blueMan;
    }

    static int getForegroundActivites() {
        return foregroundActivites;
    }

    private void registerAirplaneReceiver() {
        final IntentFilter airIntent = new IntentFilter();
        airIntent.addAction("android.intent.action.AIRPLANE_MODE");
        if (null == airplaneReceiver) {
            airplaneReceiver = new AirplaneReceiver();
            registerReceiver(airplaneReceiver, airIntent);
        }
    }

    /**
     * Registers the alarm receiver once and keeps it not exported on newer releases, so only this
     * app's own alarm broadcasts reach it.
     */
    private void registerPingReceiver() {
        TLLogger.Log().d(TAG, "register PingReceiver");
        if (null == pingSender) {
            pingSender = new PingSender();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(pingSender, new IntentFilter(PING_ACTION),
                        Context.RECEIVER_NOT_EXPORTED);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(PING_ACTION);
                registerReceiver(pingSender, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(pingSender, new IntentFilter(PING_ACTION));
            }
        }
    }

    private void registerScreenReceiver() {
        final IntentFilter screenIntent = new IntentFilter();
        screenIntent.addAction(Intent.ACTION_SCREEN_ON);
        screenIntent.addAction(Intent.ACTION_SCREEN_OFF);
        if (null == mScreenReceiver) {
            mScreenReceiver = new ScreenReceiver();
            registerReceiver(mScreenReceiver, screenIntent);
        }
    }

    private void registerVideoBroadcastReceiver() {

    }

    /**
     * The talk indication goes to the session listener first; then notification id 1, the same id
     * startForeground uses, is updated so the ongoing notification shows who is talking.
     */
    private void reportMediaStatus(int cid, String peer, boolean talking) {
        if (null != onSessionListener) {
            onSessionListener.onSessionTalkIndicate(cid, peer, talking);
        }
        SpannableString text;
        if (cid != -1) {
            // A positive id appends the Chinese "is speaking" text, so for peer "A" the
            // notification reads "A 正在讲话". An id of 0 or another negative value shows the peer
            // name alone, in the main color.
            if (cid > 0) {
                peer += " 正在讲话";
            }
            text = new SpannableString(peer);
            text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_color, null)),
                    0, peer.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            text = new SpannableString(getString(R.string.str_notifContent));
        }
        Notification notification = getNotification(text);
        NotificationManager nom = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nom.notify(1, notification);
    }

    /**
     * Turns airplane mode on through the device listener, then turns it off again 500 ms later and
     * reports network state 16 to the engine.
     */
    private void restartUE() {
        if (null != onDeviceListener) {
            onDeviceListener.onAirplaneMode(true);
        }
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != getOnDeviceListener(Controller.this)) {
                    getOnDeviceListener(Controller.this).onAirplaneMode(false);
                }
                TulApi.ReportNetiState(16);
            }
        }, 500);
    }

    static TtsDetector getTtsDetector() {
        return mTtsDetector;
    }

    /**
     * Arms one exact alarm that wakes the device at the current elapsed realtime plus op seconds.
     * For example, op 30 fires 30000 ms later, carrying the rtc_seq value that was current when it
     * was armed.
     */
    @RequiresPermission(Manifest.permission.SCHEDULE_EXACT_ALARM)
    private void scheduleNextPing(int op) {
        TLLogger.Log().d(TAG, "schedule next ping after " + op + "s.");
        Intent intent = new Intent(PING_ACTION);
        intent.putExtra(PING_SEQ, rtc_seq);
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        long triggerAt = SystemClock.elapsedRealtime() + op * 1000L;
        if (null != am) {
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, sender);
        }
    }

    @SuppressLint("MissingPermission")
    private void simReq(int op) {
        switch (op) {
            case 1:
                MyIccid = UUIDUtil.getUUID(this);
                TLLogger.Log().i(TAG, "MyIccid = " + MyIccid);
                if (null != MyIccid && !MyIccid.isEmpty()) {
                    TulApi.LoadSimCard(op, 0, MyIccid.getBytes(), MyIccid.length());
                }
                break;
            case 2:
                // The Android ID is fetched once and cached in MyImei. The load is posted to the
                // handler, and a fixed four-byte value is loaded when no ID is available.
                if (TextUtils.isEmpty(MyImei)) {
                    MyImei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                }
                TLLogger.Log().i(TAG, "imei = " + MyImei);
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getImei(Controller.this) != null) {
                            TulApi.LoadSimCard(op, 0, getImei(Controller.this).getBytes(), getImei(Controller.this).length());
                        } else {
                            TulApi.LoadSimCard(op, 0, "0000".getBytes(), 4);
                        }
                    }
                });
                break;
            case 5:
                TulApi.LoadSimCard(op, 0, "4".getBytes(), 1);
                break;
            case 6:
                TulApi.LoadSimCard(op, 0, "WLT5100".getBytes(), 3);
                break;
            case 7:
                byte[] pwd = "pwrd".getBytes();
                TulApi.LoadSimCard(op, 0, pwd, 4);
                break;
            case -1:
                TLLogger.Log().i(TAG, "restart UE !!!");
                restartUE();
                break;
        }
    }

    static int getTtsState() {
        return mTtsState;
    }

    static String getQuerySN() {
        return querySN;
    }

    /**
     * A negative delay sends on the caller's thread before returning, 0 queues the send on
     * sHandler, and a positive delay is in milliseconds. The command bytes are encoded once,
     * before any posting.
     */
    private void uiDelaySendPoc(String poc, int dly) {
        TLLogger.Log().i(TAG, "uiDelaySendPoc poc: " + poc + "  dlyms=" + dly);
        byte[] cmd = poc.getBytes(StandardCharsets.UTF_8);
        if (dly < 0) {
            TulApi.sendPocCmd(cmd, cmd.length);
        } else if (dly == 0) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    TulApi.sendPocCmd(cmd, cmd.length);
                }
            });
        } else {
            sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TLLogger.Log().i(getTag(), "send poc: " + poc);
                    TulApi.sendPocCmd(cmd, cmd.length);
                }
            }, dly);
        }
    }

    private void unregisterAirplaneReceiver() {
        if (null != airplaneReceiver) {
            unregisterReceiver(airplaneReceiver);
            airplaneReceiver = null;
        }
    }

    private void unRegisterPingReceiver() {
        TLLogger.Log().d(TAG, "UN-register PingReceiver");
        if (null != pingSender) {
            unregisterReceiver(pingSender);
            pingSender = null;
        }
    }

    private void unregisterScreenReceiver() {
        if (null != mScreenReceiver) {
            unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }
    }

    private void unregisterVideoBroadcastReceiver() {

    }

    static int getRtcSeq() {
        return rtc_seq;
    }

    static Handler getHandler() {
        return sHandler;
    }

    /**
     * The partial wake lock is created on first use. op 1 acquires it with a 15-minute timeout (15
     * × 60 × 1000 = 900000 ms) if not already held, op 0 releases it if held, and other ops change
     * nothing.
     */
    private void wakelockReq(int op) {
        TLLogger.Log().i(TAG, "do poc busy. wakelock = " + op);
        if (null == wlPocBusy) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (null != pm) {
                wlPocBusy = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, pocWlTag);
            }
        }

        if (op == 1 && !wlPocBusy.isHeld()) {
            wlPocBusy.acquire(15 * 60 * 1000);
        } else if (op == 0 && wlPocBusy.isHeld()) {
            wlPocBusy.release();
        }
    }

    static void setForegroundActivites(int count) {
        foregroundActivites = count;
    }

    static void setTtsState(int state) {
        mTtsState = state;
    }

    public void addFriend(int id) {
        uiDelaySendPoc(EmcuUtils.packPocCmdWithID(MsgCode.EReqAddFriend, id), 0);
    }

    /**
     * Management commands are built as prefix, verb and ';'-separated arguments, then sent through
     * sendU2U with uid 0; their replies return as +POC:8A messages.
     */
    public void changeSecretCodeChannelName(int id, String newName) {
        String cmd = SECRET_CODE_MESSAGE_PREFIX + "change_name" + ";" + id + ";" + newName;
        sendU2U(0, cmd);
    }

    public void changeSecretCodeChannelPassword(int id) {
        String cmd = SECRET_CODE_MESSAGE_PREFIX + "change_password" + ";" + id;
        sendU2U(0, cmd);
    }

    public void createSecretCode(String name) {
        String cmd = SECRET_CODE_MESSAGE_PREFIX + "create" + ";" + name;
        sendU2U(0, cmd);
    }

    public void deleteSecretCodeChannel(int cid) {
        String cmd = SECRET_CODE_MESSAGE_PREFIX + "delete" + ";" + cid;
        sendU2U(0, cmd);
    }

    public AudioDeviceApi getAudioDevice() {
        return audioDeviceApi;
    }

    /**
     * Sends the get-channels command; the reply arrives as +POC:0D followed by one +POC:80 per
     * channel.
     */
    public void getChannelList(int luc) {
        uiDelaySendPoc(EmcuUtils.packPocCmdSimple(MsgCode.EReqGetChannels), 0);
    }

    public void getChannelMembers(int channel, int offset, int capacity) {
        // While an earlier member listing is still counting down, the new request is delayed by
        // 200 ms; the reply arrives as +POC:0E followed by one +POC:81 per member.
        uiDelaySendPoc(EmcuUtils.packPocCmdSimple(MsgCode.EReqGetMembers), GettingMembers.get() ? 200 : 0);
    }

    /**
     * Falls back to the uid recorded by the last ONLINE transition when startPoc has not run or
     * the engine was stopped.
     */
    public int getCurrentSelfUid() {
        if (null != ME) {
            return ME.id;
        }
        return currentUid;
    }

    public int getCurrentSessionId() {
        return currentCid;
    }

    public String getCurrentUserIcon() {
        if (null != ME) {
            return ME.getIcon();
        }
        return "";
    }

    public String getCurrentUserNick() {
        if (null != ME) {
            return ME.nick;
        }
        return "";
    }

    /**
     * Marks a request and then checks on the handler whether a list already exists. A list that
     * exists is delivered at once; otherwise delivery waits for the +POC:29 and +POC:92 countdown.
     */
    public void getFriendList() {
        TLLogger.Log().i(TAG, "get friend list.");
        isFriendGetReq = true;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (Controller.this) {
                    TLLogger.Log().i(getTag(), "(friends==null) = " + (getFriends(Controller.this) == null) +
                            ", req = " + getFriendGetReq(Controller.this));
                    if ((null != getFriends(Controller.this)) && getFriendGetReq(Controller.this)) {
                        if (null != onAccountListener) {
                            onAccountListener.onFriendListGet(getFriends(Controller.this));
                        }
                        setFriendGetReq(Controller.this, false);
                    }
                }
            }
        });
    }

    public boolean getUnDisturbStatus() {
        return AudioDeviceApi.undisturbedOn;
    }

    public void joinPcodeChannel(String pcode) {
        String cmd = SECRET_CODE_MESSAGE_PREFIX + "join" + ";" + pcode;
        sendU2U(0, cmd);
    }

    /**
     * Stops the engine and blocks the calling thread for one second, then starts it again with the
     * manager's enterprise configuration, which creates a fresh self contact.
     */
    public void killAndReloadPoc() {
        stopPocAndPause1s();
        startPoc(0, EvneLixManager.getInstance().getEnterprise());
    }

    /**
     * Calls alternate. For example, listenCh(t, 5) monitors channel 5, and a following listenCh(t,
     * 7) unmonitors 5 and records 7 as the id reported when +POC:08000000 arrives.
     */
    public int listenCh(int type, int cid) {
        TLLogger.Log().i(TAG, "monitor ch: " + cid);
        if (listened == 0) {
            mMonitorCid = cid;
            uiDelaySendPoc(EmcuUtils.packPocCmdWithID(MsgCode.EReqMonitor, cid), 0);
            listened = cid;
        } else {
            uiDelaySendPoc(EmcuUtils.packPocCmdWithID(MsgCode.EReqUnmonitor, listened), 0);
            mUnMonitorCid = cid;
            listened = 0;
        }
        return 0;
    }

    /**
     * Requires startPoc to have created ME. The id and nick are reset so that the next +POC:82
     * online report fills them in.
     */
    public void login(String domain, String name, String pass) {
        ME.name = name;
        ME.id = 0;
        ME.nick = null;
        TLLogger.Log().d(TAG, "login when currentUserState = " + currentUserState);
        uiDelaySendPoc(EmcuUtils.packUserPass(domain, name, pass), 0);
    }

    public void logout() {
        stopPocAndPause1s();
        if (null != netiMan) {
            netiMan.stopReceiver();
            netiMan = null;
        }
    }

    /**
     * Builds a four-byte header, then "__check__;" and the SN. For SN "SN123" the buffer is 19
     * bytes, byte 3 holds 15 (10 + 5), and the SN occupies bytes 14 to 18.
     */
    public byte[] makeCheckSNCmd(String sn) {
        // 4-byte length header followed by "__check__;" and the SN
        byte[] sbuf = new byte[sn.length() + 14];
        sbuf[0] = 0;
        sbuf[1] = 0;
        sbuf[2] = 0;
        // Only the last header byte carries the length, masked to 8 bits, so it holds sn.length()
        // + 10 modulo 256. The copy uses the character count, which matches the byte count only
        // for single-byte characters.
        sbuf[3] = (byte) ((sn.length() + 10) & 0xff);
        System.arraycopy("__check__;".getBytes(), 0, sbuf, 4, 10);
        System.arraycopy(sn.getBytes(), 0, sbuf, 14, sn.length());
        TLLogger.Log().i("lgna", "sbuf: 0x" + Integer.toHexString(sbuf[0] & 0xff) +
                ", 0x" + Integer.toHexString(sbuf[1] & 0xff) + ", ");
        return sbuf;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        TLLogger.Log().i(TAG, "onCreate service.");
        // The handler must exist before the receivers, AudioDeviceApi and BlueMan are created,
        // because they take or post to sHandler.
        sHandler = new ServiceHandler(getMainLooper(), this);
        registerPingReceiver();
        registerVideoBroadcastReceiver();
        registerScreenReceiver();
        registerAirplaneReceiver();
        aLifecycleCallbacks = new Controller.MyLifecycleCallbacks();
        getApplication().registerActivityLifecycleCallbacks(aLifecycleCallbacks);
        // init audio
        audioDeviceApi = new AudioDeviceApi(this, sHandler);
        // init tulApi next
        tulApi = new TulApi(this, audioDeviceApi.getRtAudio());
        // AudioDeviceApi is built before TulApi because the engine wrapper takes its real-time
        // audio object, and the listener is attached last so engine callbacks reach onPocMsg.
        tulApi.setOnPocListener(onPocMsg);
        mTtsState = -1;
        // mTtsState is reset to -1 before the engine is created, so TtsDetector waits for this
        // instance's TTSListener result.
        mTTS = new TextToSpeech(this, new TTSListener());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        TLLogger.Log().i(TAG, "onDestroy service.");
        // A non-null ME means startPoc ran, so the engine is powered off and this thread sleeps
        // one second before the receivers are removed.
        if(null != ME){
            stopPocAndPause1s();//关闭通道，清除数据
        }
        unRegisterPingReceiver();
        unregisterVideoBroadcastReceiver();
        unregisterScreenReceiver();
        unregisterAirplaneReceiver();
        if (null != aLifecycleCallbacks) {
            getApplication().unregisterActivityLifecycleCallbacks(aLifecycleCallbacks);
            aLifecycleCallbacks = null;
        }
        if (null != netiMan) {
            netiMan.stopReceiver();
            netiMan = null;
        }
        if (null != mTTS) {
            // TTS is stopped and shut down on a background task, which then clears the static
            // reference.
            new ShutdownTTS().execute();
        }
        // stop requests the engine posts now are dropped with sHandler: its sockets, the SN socket
        // and the wake lock are released here
        doTcpReq(Constants.SockReq.STOP, null, 0);
        doUdpReq(Constants.SockReq.STOP, null, 0);
        if (null != mySock) {
            mySock.stopTcp();
            mySock = null;
        }
        if (null != wlPocBusy && wlPocBusy.isHeld()) {
            wlPocBusy.release();
        }
        if (null != sHandler) {
            sHandler.removeCallbacksAndMessages(null);
            sHandler = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TLLogger.Log().i(TAG, "onStartCommand.");
        SpannableString text = new SpannableString(getString(R.string.str_notifContent));
        Notification notification = getNotification(text);
        // The service runs in the foreground with notification id 1 and is sticky, so the system
        // recreates it after it is killed.
        startForeground(1, notification);
        return Service.START_STICKY;
    }

    /**
     * Without BLUETOOTH_SCAN granted, turning it on returns silently. The scanner is created and
     * started only once, only while Bluetooth is on, and connects to every device it reports;
     * turning it off releases it so a later call can scan again.
     */
    public void openBle(boolean on) {
        if (on) {
            if (ContextCompat
                    .checkSelfPermission(Controller.this, Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if (null == blueMan) {
                blueMan = new BlueMan(this, sHandler);
                if (blueMan.isBluetoothTurnOn()) {
                    TLLogger.Log().i(TAG, "Bluetooth is turned ON, start ble.scan...");
                    blueMan.startScanner(new BlueMan.OnBleScanListener() {
                        @Override
                        public void onBleDeviceFound(String name, BluetoothDevice device) {
                            TLLogger.Log().i(getTag(), "onBleDeviceFound, name=" + name + ", addr=" + device.getAddress());
                            if (ContextCompat
                                    .checkSelfPermission(Controller.this, Manifest.permission.BLUETOOTH_SCAN)
                                    != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            getBlueMan().connectDevice(device.getAddress());
                        }

                        @Override
                        public void onBleStateChanged(int state) {
                            TLLogger.Log().i(getTag(), "onBleStateChanged: " + state);
                        }
                    });
                } else {
                    TLLogger.Log().i(TAG, "Phone Bluetooth is turned OFF.");
                }
            }
        } else {
            if (null != blueMan) {
                blueMan.release();
                blueMan = null;
            }
        }
    }

    public void playNotifyTone(int tone) {
        uiDelaySendPoc("AT+POC=TONEGEN:3,890,200\r\n", 0);
    }

    /**
     * op 0 requests the previous item and any other value the next; the result arrives as +POC:93.
     */
    public int playlast(int op) {
        if (0 == op) {// last
            uiDelaySendPoc(EmcuUtils.packReqKeyCmd(3),0);
        } else {    // next
            uiDelaySendPoc(EmcuUtils.packReqKeyCmd(4),0);
        }
        return 0;
    }

    public void queryChannelInfo(String query) {
        String cmd = SECRET_CODE_MESSAGE_PREFIX + "query_channel" + ";" + query;
        sendU2U(0, cmd);
    }

    public void querySecretCodeChannelOwner(int cid) {
        String cmd = SECRET_CODE_MESSAGE_PREFIX + "query_owner" + ";" + cid;
        sendU2U(0, cmd);
    }

    public void querySecretCodeChannelPassword(int id) {
        String cmd = SECRET_CODE_MESSAGE_PREFIX + "query_password" + ";" + id;
        sendU2U(0, cmd);
    }

    /**
     * The SN is stored statically before the socket exists, because MyTcpCB reads it when the
     * connection reports THRD_OK. If a socket already exists, only the stored SN changes.
     */
    public void queryUserInfoBySN(String sn) {
        querySN = sn;
        if (null == mySock) {
            mySock = new MyTcpSocket("203.0.113.20", 5566, new MyTcpCB());
            mySock.start();
        }
    }

    public void removeFriend(int id) {
        uiDelaySendPoc(EmcuUtils.packPocCmdWithID(MsgCode.EReqRemoveFriend, id), 0);
    }

    public void removeSNBind(int cid, String sn) {
        String cmd = SECRET_CODE_USER_MANAGE_MESSAGE_PREFIX + "remove_sn_bind" + ";" + cid + ";" + sn;
        sendU2U(0, cmd);
    }

    /**
     * A null or empty list sends nothing. Each id is followed by ';', so for channel 5 and members
     * 3 and 8 the command ends in "remove_member;5;3;8;".
     */
    public void removeSecretCodeChannelMembers(int id, List<Integer> membersIds) {
        if (null == membersIds || membersIds.isEmpty()) {
            return;
        }
        StringBuilder memberBuilder = new StringBuilder();
        for (int mid : membersIds) {
            memberBuilder.append(mid).append(";");
        }
        String cmd = SECRET_CODE_MESSAGE_PREFIX + "remove_member" + ";" + id + ";" + memberBuilder;
        sendU2U(0, cmd);
    }

    public void reportGps(String gps) {
        uiDelaySendPoc("AT+POC=REPORT_GPS:"+gps+"\r\n", 0);
    }

    public void reportPatrol(String patrol) {
        uiDelaySendPoc("AT+POC=REPORT_PATROL:"+patrol+"\r\n", 0);
    }

    public void sendMessageToChannel(int id, String message) {
        String cmd = SECRET_CODE_MESSAGE_PREFIX + "pub_msg" + ";" + id + ";" + message;
        sendU2U(0, cmd);
    }

    /**
     * The packed header is followed by the message in square brackets, the same framing that
     * doPocMsg strips from +POC:8A replies.
     */
    public void sendU2U(int uid, String msg) {
        uiDelaySendPoc(EmcuUtils.packPocCmdWithID(MsgCode.EReqSendU2UMessage, uid) + "[" + msg + "]", 0);
    }

    /**
     * The enter command is sent synchronously rather than queued, and sessionLeave uses id -1 with
     * the same command.
     */
    public void sessionCall(int type, int id) {
        TLLogger.Log().d(TAG, "sessionCall == channel.cid ..." + id + "==" + type);
        uiDelaySendPoc(EmcuUtils.packPocCmdWithID(MsgCode.EReqEnter, id), -1);
    }

    public void sessionLeave() {
        uiDelaySendPoc(EmcuUtils.packPocCmdWithID(MsgCode.EReqEnter, -1), 0);
    }

    public void setAmrMode(int op) {
        AmrMode = op;
        uiDelaySendPoc(EmcuUtils.packPocCmd(MsgCode.EReqSetCodec, AmrMode, null), 0);
    }

    public void setEnNotifyTone(boolean nl, boolean ru) {
        uiDelaySendPoc("AT+POC=TONESWITCH:"+Integer.toString(nl?1:0)+","+Integer.toString(ru?1:0), 5);
    }

    public void setForeground() { //! 应用切换到前台
        uiDelaySendPoc(EmcuUtils.packReqKeyCmd(2),0);
    }

    public int setLocation(int loc, String id) {
        uiDelaySendPoc("AT+POC=LOCATION:"+loc+","+id+"\r\n", 0);
        return 0;
    }

    /**
     * Values from 5 to 30 seconds are sent as "PINGSEC:0," plus the value, for example 10 gives
     * "PINGSEC:0,10"; anything outside that range, such as 40, sends "PINGSEC:1" instead.
     */
    public void setMediaPingSeconds(int op) {
        if (op >= 5 && op <=30) {
            uiDelaySendPoc("AT+POC=PINGSEC:0,"+op+"\r\n", 0);
        } else {
            uiDelaySendPoc("AT+POC=PINGSEC:1\r\n", 0);
        }
    }

    public int setMyIccid(String iccid) {
        MyIccid = iccid;
        return 0;
    }

    public void setOnAccountListener(OnAccountListener onAccountListener) {
        this.onAccountListener = onAccountListener;
    }

    public void setOnChannelListener(OnChannelListener onChannelListener) {
        this.onChannelListener = onChannelListener;
    }

    public void setOnDeviceListener(OnDeviceListener onDeviceListener) {
        this.onDeviceListener = onDeviceListener;
    }

    public void setOnSessionListener(OnSessionListener onSessionListener) {
        this.onSessionListener = onSessionListener;
    }

    public void setPttConnection(PttDeviceIntf connection) {
        TLLogger.Log().i(TAG, "setPttConnection ");
    }

    /**
     * Only state changes send anything, so repeated presses or releases are ignored, and both
     * commands go out synchronously on the caller's thread.
     */
    public void setPttOn(boolean z) {
        if (z && !pttOn) {
            pttOn = true;
            uiDelaySendPoc(EmcuUtils.packPocCmdSimple(MsgCode.EReqTalkRequest), -1);
        } else if (!z && pttOn) {
            pttOn = false;
            uiDelaySendPoc(EmcuUtils.packPocCmdSimple(MsgCode.EReqTalkRelease), -1);
        }
    }

    public void setSmoothFs(int value) {
        uiDelaySendPoc("AT+POC=SMOOTHFS:"+Integer.toString(value),0);
    }

    public void setToneVolume(int value) {
        uiDelaySendPoc("AT+POC=TONEVOL:"+Integer.toString(value),5);
    }

    public void setUnDisturb(boolean isUnDisturb) {
        if (null != audioDeviceApi) {
            audioDeviceApi.setUnDisturb(isUnDisturb);
        }
    }

    public void setUserIcon(int uid, String url) {
        String cmd = SECRET_CODE_USER_MANAGE_MESSAGE_PREFIX + "set_icon" + ";" + uid + ";" + url;
        sendU2U(0, cmd);
    }

    public void setUserNickName(int uid, String text) {
        String cmd = SECRET_CODE_USER_MANAGE_MESSAGE_PREFIX + "set_nick" + ";" + uid + ";" + text;
        sendU2U(0, cmd);
    }

    public void startDialog(List<Integer> list) {
        uiDelaySendPoc(EmcuUtils.packPocCmdWithIDs(MsgCode.EReqInvite, list), 0);
    }

    /**
     * Must run before login and before any +POC:82 report, because those write to the ME contact
     * created here.
     */
    public void startPoc(int cellOn, String config) {
        TulApi.CachePath(getCacheDir().getAbsolutePath().getBytes());
        TulApi.Init(cellOn, config);
        ME = new Contact();
        TLLogger.Log().d(TAG,"startPoc:"+cellOn+";"+config);
    }

    public void stopDialog() {
        uiDelaySendPoc(EmcuUtils.packPocCmdWithID(MsgCode.EReqEnter, -2), 0);
    }

    /**
     * Clears ME and the state machine, sends the power-off command synchronously and then blocks
     * the calling thread for one second; when called from the main looper, that thread is stalled.
     */
    public void stopPocAndPause1s() {
        ME = null;
        currentUserState = Constants.UST_UNINITIALIZED;
        uiDelaySendPoc(poweroff, -1);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ignored) {
        }
    }

    public void syncFriendList() {
        TLLogger.Log().i(TAG, "Sync friends.");
        uiDelaySendPoc(EmcuUtils.packPocCmdSimple1(MsgCode.EReqGetFriends, 0), 0);
    }

    public void ttsSpeak(boolean force, String text) {
        if ((null == text) || text.isEmpty()) {
            return;
        }
        uiDelaySendPoc(EmcuUtils.packTtsCmd(force, text), 0);
    }

    /**
     * Prefixing the SN with '$' makes the same check command ask for unbinding, and the socket is
     * reused if one is still open.
     */
    public void unbindSN(String sn) {
        querySN = "$" + sn;
        if (null == mySock) {
            mySock = new MyTcpSocket("203.0.113.20", 5566, new MyTcpCB());
            mySock.start();
        }
    }

    public Contact whoAmI() {
        return ME;
    }

    /**
     * Sets the state to 0 first and then to 1 only on success, so TtsDetector stops polling either
     * way.
     */
    private static class TTSListener implements TextToSpeech.OnInitListener {
        @Override
        public void onInit(int i) {
            TLLogger.Log().i(getTag(), "TTS onInit ret: " + i + ", " + (i == TextToSpeech.SUCCESS ? "OK" : "Fail"));
            setTtsState(0);
            if (i == TextToSpeech.SUCCESS) {
                mTTS.setLanguage(Locale.CHINA);
                setTtsState(1);
            }
        }
    }

    /**
     * Drives one SN query over the socket: once connected it sends the check command for the
     * stored SN, a reply is passed on after its header, a failure reports "not bind", and any
     * other state closes and forgets the socket.
     */
    private class MyTcpCB implements MyTcpSocket.OnTcpResp {
        @Override
        public void onTcpState(int state, byte[] bytes, int len) {
            TLLogger.Log().i("lgna", "sock resp: " + state);
            if (state == MyTcpSocket.SockThrd.THRD_OK) {
                byte[] sbuf = makeCheckSNCmd(getQuerySN());
                getMySock(Controller.this).sendDataNow(sbuf, sbuf.length);
            } else if (state == MyTcpSocket.SockThrd.THRD_OUT) {
                TLLogger.Log().i("lgna", "sock receive=" + len);
                TLLogger.Log().i("lgna", "0x" + Integer.toHexString(bytes[0])+" 0x" +
                        Integer.toHexString(bytes[1]) + " 0x" + Integer.toHexString(bytes[2]) + " 0x" +
                        Integer.toHexString(bytes[3]));
                // The first four bytes are a header, and the rest is decoded with the platform
                // charset and reported behind a fixed prefix; len must be at least 4.
                byte[] cb = new byte[len - 4];
                System.arraycopy(bytes,4, cb, 0, cb.length);
                TLLogger.Log().i("lgna", new String(cb));
                if (null != onAccountListener) {
                    onAccountListener.onQueryUserInfoBySNResult(true, "", "HHH\\"+ new String(cb));
                }
            } else if (state == MyTcpSocket.SockThrd.THRD_FAIL) {
                if (null != onAccountListener) {
                    onAccountListener.onQueryUserInfoBySNResult(false, "", "not bind");
                }
            } else {
                // Clearing the socket reference lets the next queryUserInfoBySN or unbindSN open a
                // fresh connection.
                if (null != Controller.getMySock(Controller.this)) {
                    Controller.getMySock(Controller.this).closeTcp();
                    Controller.setMySock(Controller.this, null);
                }
            }
        }
    }

    public class LocalBinder extends Binder {
        public Controller getService() {
            TLLogger.Log().i(getTag(), "bind service.");
            return Controller.this;
        }
    }

    /**
     * Holds the service only weakly, so queued messages do not keep a destroyed service alive;
     * messages arriving after it has been collected are dropped.
     */
    private static class ServiceHandler extends Handler {
        Controller mCtrl = null;
        WeakReference<Controller> wrCtrl = null;

        ServiceHandler(Looper looper, Controller context) {
            super(looper);
            wrCtrl = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            mCtrl = wrCtrl.get();
            if (null == mCtrl) {
                return;
            }
            switch (msg.what) {
                case MsgCode.PocMsg: // poc ack
                    // A null acknowledgement tells the engine to flush its pending
                    // acknowledgements instead of being parsed.
                    if (null == msg.obj) {
                        TulApi.FlushPocAck();
                    } else {
                        bridgePocMsg(mCtrl, (String) msg.obj);
                    }
                    break;
                case MsgCode.NetOnReq: // net on request
                    bridgeNetiReq(mCtrl, (boolean)msg.obj);
                    break;
                case MsgCode.SimReq: // sim request
                    bridgeSimReq(mCtrl, msg.arg1);
                    break;
                case MsgCode.UdpReq: // udp request
                    bridgeUdpReq(mCtrl, msg.arg1, (byte[])msg.obj, msg.arg2);
                    break;
                case MsgCode.TcpReq: // tcp request
                    bridgeTcpReq(mCtrl, msg.arg1, (byte[])msg.obj, msg.arg2);
                    break;
                case MsgCode.WakelockReq: // wakelock request
                    bridgeWakelockReq(mCtrl, msg.arg1);
                    break;
                case MsgCode.GpsReq: // gps request
                    bridgeGpsReq(mCtrl, msg.arg1);
                    break;
                case MsgCode.pppOn:
                    TLLogger.Log().i(getTag(), "onLoginStep 5");
                    break;
                case MsgCode.PlayerMeter: // player meter
                    if (null != getOnDeviceListener(mCtrl)) {
                        getOnDeviceListener(mCtrl).onPlayerMeter(msg.arg1);
                    }
                    break;
                case MsgCode.ArmRTC:
                    // arm rtc: msg.arg1=ON/OFF msg.arg2=seconds
                    armRtcOn(mCtrl, msg.arg2);
                    break;
                case MsgCode.ttsStat: // tts state
                    if (null != getOnDeviceListener(mCtrl)) {
                        // The device listener gets true when arg1 is 0 and false otherwise, arg1
                        // being the TtsInit or TtsFail code posted by TtsDetector.
                        getOnDeviceListener(mCtrl).onTtsState(msg.arg1 == 0);
                    }
                    break;
                // Message 304 only logs arg2, message 0 is ignored, and any other unknown code is
                // logged as dropped.
                case 304:
                    TLLogger.Log().i(getTag(), "ble status = " + msg.arg2);
                    break;
                case 0:
                    break;
                default:
                    TLLogger.Log().i(getTag(), "dropped msg = " + msg.what);
                    break;
            }
        }
    }

    /**
     * Fires the engine's timeout only when the alarm's sequence matches the latest rtc_seq, so an
     * alarm from a superseded arming does nothing.
     */
    public static class PingSender extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            TLLogger.Log().i(getTag(), "ping receiver " + intent.getAction() +
                    ", seq=" + intent.getIntExtra(PING_SEQ, 0));
            if (getRtcSeq() == intent.getIntExtra(PING_SEQ, 0)) {
                TulApi.RtcTimeout(100);
            }
        }
    }

    /**
     * The task runs on a background thread and leaves the static mTTS null afterwards, so later
     * users must check it.
     */
    private class ShutdownTTS extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            mTTS.stop();
            mTTS.shutdown();
            mTTS = null;
            return null;
        }
    }

    private static class AirplaneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("android.intent.action.AIRPLANE_MODE")) {
                    int val = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
                    TLLogger.Log().i(getTag(), "airplane mode = " + val);
                }
            }
        }
    }

    /**
     * Keeps the shared foreground-activity count and tells the engine about the switch to
     * foreground; background is reported only in the log.
     */
    public static class MyLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        private static final String TAG = "lcycCb";

        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            TLLogger.Log().i(TAG, "report APP foreground. " + getForegroundActivites());
            setForegroundActivites(getForegroundActivites()+1);
            // Reports app state 4 only when the count becomes exactly 1. Starting from 1,
            // activities must all stop, bringing the count to 0, before a start reports.
            if (getForegroundActivites() == 1) {
                TulApi.ReportAppState(4);
            }
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {

        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {

        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            TLLogger.Log().i(TAG, "report APP background. " + getForegroundActivites());
            // The count never goes below 0, even if stops outnumber starts.
            if (getForegroundActivites() > 0) {
                setForegroundActivites(getForegroundActivites()-1);
            }
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {

        }
    }

    /**
     * Screen on and off are reported to the engine as app states 1 and 0.
     */
    private static class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {    //开屏
                TulApi.ReportAppState(1);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {   //锁屏
                TulApi.ReportAppState(0);
            }
        }
    }

    /**
     * Re-posts itself every 200 ms while the state is -1. After that it reports TtsInit for
     * success or TtsFail for failure, both to the engine and, through a ttsStat message, to the
     * device listener.
     */
    private static class TtsDetector implements Runnable {
        @Override
        public void run() {
            if (getTtsState() == -1) {
                getHandler().postDelayed(getTtsDetector(), 200);
            } else if (getTtsState() == 1) {
                TulApi.ReportTtsState(MsgCode.TtsInit, null, 0);
                getHandler().obtainMessage(MsgCode.ttsStat, MsgCode.TtsInit, 0).sendToTarget();
            } else {
                TulApi.ReportTtsState(MsgCode.TtsFail, null, 0);
                getHandler().obtainMessage(MsgCode.ttsStat, MsgCode.TtsFail, 0).sendToTarget();
            }
        }
    }
}
