/*
 * Connects the app to a voice-talk SDK as a single shared object. App calls such as login, channel
 * create, join, rename, delete and quit, talk requests and history playback go out to the SDK
 * manager. SDK results come back through the TLLifeCycleCallback methods, which fill caches of
 * channels, members, nicknames, icons and history, and announce each change by posting a numbered
 * EventMessage on EventBus. Most callbacks switch to the main thread through ThreadDispatcher
 * before touching the caches, but several write state on the calling thread first. Calls must
 * follow an order: init, then onInitFinish, then login or autoLogin; most requests return silently
 * when UserProfile holds no credentials, and an HTTP 401 from any request posts event 36.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.cymero.sdk.entity.Channel;
import com.cymero.sdk.entity.Contact;
import com.cymero.sdk.entity.MyLogger;
import com.cymero.tlDev.HistoryRecord;
import com.google.gson.Gson;
import com.evnelix.api.ITLCallback;
import com.evnelix.api.TLLifeCycleCallback;
import com.evnelix.api.EvneLixManager;
import com.evnelix.api.net.bean.ChannelPwdBean;
import com.evnelix.api.net.bean.UserBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;

public class TalkManager implements TLLifeCycleCallback {
    /**
     * Created lazily by getInstance and never reset, so shutdown and clearAll keep this same
     * object and its caches.
     */
    private static TalkManager instance;

    /**
     * Assigned only after the SDK init call returns, so log lines the SDK emits during that call
     * reach logcat but not the file; LogRelay and startLogUpload both check for null.
     */
    private FileLogger logWriter;
    private Context appContext;
    /**
     * Set by onInitFinish and cleared by shutdown; login and autoLogin do nothing while it is
     * false.
     */
    private boolean initialized;
    /**
     * True from init until onInitFinish, so a second init call in that window returns at once.
     */
    private boolean starting;
    /**
     * Set when a login is started and cleared when state 3 or -3 arrives in onSelfStateChange, or
     * when the profile fetch of autoLogin fails.
     */
    private boolean loginPending;
    /**
     * Derived in onSessionTalkIndicate from whether a talker name was given; releaseTalk leaves it
     * as it is.
     */
    private boolean talking;
    /**
     * The last boolean from onSessionTalkIndicate, read only by isTalkIdle.
     */
    private boolean talkFlag;
    /**
     * The current session, -1 after a release, a quit or delete of that channel, or clearAll, and
     * 0 before any session. refreshCurrentMembers, quitChannel, deleteChannel and onPublicMessage
     * compare it directly with channel cids, so this code treats session and channel ids as one
     * number space.
     */
    private int sessionId;
    /**
     * -1 means no talking session; releaseTalk sets it and both isTalkIdle and
     * onSessionTalkIndicate test for it.
     */
    private int talkingSessionId;
    private String talkerName;

    /**
     * Either an entry of channels or a separate object built by onSessionEstablished;
     * refreshCurrentMembers swaps the list entry in when one matches sessionId.
     */
    private Channel currentChannel;

    /**
     * Some paths change this list in place while rename paths replace it with a new list, so
     * callers get copies through getChannels rather than the field.
     */
    private ArrayList channels = new ArrayList();
    private ArrayList friendList = new ArrayList();
    /**
     * uid to role, filled only by putMemberRole and read by getMemberRole.
     */
    private HashMap memberRoles = new HashMap();
    /**
     * cid to its de-duplicated member list; each member update builds a new map and swaps it in.
     */
    private HashMap channelMembers = new HashMap();
    /**
     * uid to nickname, written by member list updates and by the user's own nickname changes.
     */
    private HashMap userNicks = new HashMap();
    /**
     * Session id to the record list last delivered for it, replaced whole on each delivery.
     */
    private HashMap historyRecords = new HashMap();
    private HashMap userIcons = new HashMap();
    /**
     * Cleared whenever a channel list arrives; getChannelColor falls back to pickColor for any id
     * not found here.
     */
    private final HashMap channelColors = new HashMap();

    /**
     * Each of these fields holds only the latest callback passed in, so overlapping requests of
     * one kind all report to the most recent caller.
     */
    private RenameCallback renameCallback;
    private PasswordCallback passwordCallback;
    private OwnerQueryCallback ownerCallback;
    private RemoveMembersCallback removeCallback;
    private JoinCallback joinCallback;

    /**
     * Receives the SDK's log output, writes it to logcat under a fixed tag in place of the given
     * one, and mirrors each line to logWriter at the matching level once that exists.
     */
    private final class LogRelay implements MyLogger {

        @Override
        public void d(String tag, String msg) {
            Log.d("fisher", msg);
            if (logWriter != null) logWriter.debug(msg);
        }

        @Override
        public void e(String tag, String msg) {
            Log.e("fisher", msg);
            if (logWriter != null) logWriter.error(msg);
        }

        @Override
        public void i(String tag, String msg) {
            Log.i("fisher", msg);
            if (logWriter != null) logWriter.info(msg);
        }
    }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static TalkManager getInstance() {
        if (instance == null) instance = new TalkManager();
        return instance;
    }

    /**
     * Returns at once if already initialized or still starting. Event 5 is posted before the SDK
     * init call, and this object is registered as the lifecycle callback, so every SDK event
     * below, including onInitFinish, which ends the starting phase, arrives here.
     */
    public void init(final Context ctx, final Intent pushIntent) {
        if (initialized || starting) return;
        appContext = ctx;
        starting = true;
        EventBus.getDefault().post(new EventMessage(5, 0, 0, null));
        EvneLixManager.getInstance().init(ctx, "TL2000", new LogRelay(), this, pushIntent);
        // The caching flag is set after init returns, so it applies from the first login onward.
        EvneLixManager.getInstance().setCacheToken(true);
        logWriter = FileLogger.getInstance(ctx);
    }

    /**
     * This does nothing before onInitFinish. loginPending is raised before the asynchronous profile
     * fetch, so repeated calls start only one login until state 3 or -3 or a failed fetch clears
     * it. A 401 from the fetch posts event 36, the same code used by every request below.
     */
    public void autoLogin() {
        Log.e("aaaa", "auto_login: ======");
        if (!initialized) return;
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new Runnable() {
            @Override
            public void run() {
                onLoginReady();
                if (loginPending) return;
                loginPending = true;

                UserProfile.getInstance().getToken();
                UserProfile.getInstance().getPhone();
                UserProfile.getInstance().getPhonePwd();
                UserProfile.getInstance().getUserId();
                EvneLixManager.getInstance().getUserProfile(new ITLCallback<UserBean>() {
                    @Override
                    public void onSuccess(UserBean userBean) {
                        Log.e("TAG", "onSuccess: ======>" + userBean);
                        UserProfile.getInstance().updateAccount(userBean.getPhone(), userBean.getTlAvatar(), userBean.getTlNickName(), userBean.getToken());

                        EvneLixManager.getInstance().login(userBean.getTlAccount(), userBean.getToken());
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        Log.e("TAG", "onFail: ======>" + code);
                        loginPending = false;
                        if (code == 401) {
                            EventBus.getDefault().post(new EventMessage(36, 0, 0, null));
                        }
                    }
                });
            }
        });
    }

    private void onLoginReady() {
    }

    /**
     * Refills the same list object instead of replacing it, so a list obtained earlier from
     * getFriendList shows the new contents. A null result from the store leaves the list empty.
     */
    private void refreshFriendList() {
        ArrayList fans = SettingsStore.getInstance().getLogs();
        if (friendList.size() > 0) friendList.clear();
        if (fans != null) friendList.addAll(fans);
    }

    /**
     * Clears every key in the "evnelix" prefs file, including the saved channels, not just one
     * entry; apply commits asynchronously.
     */
    private void clearPreferences() {
        SharedPreferences prefs = appContext.getSharedPreferences("evnelix", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * The list is stored as Gson JSON under "channels" in the "evnelix" prefs. apply writes
     * asynchronously, and clearPreferences wipes the same file.
     */
    private void saveChannels(List channels) {
        Gson gson = new Gson();
        String jsonChannels = gson.toJson(channels);
        if (!TextUtils.isEmpty(jsonChannels)) {
            SharedPreferences prefs = appContext.getSharedPreferences("evnelix", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("channels", jsonChannels);
            editor.apply();
        }
    }

    /**
     * Only reached from onChannelListUpdate, and skipped when no credentials are stored.
     */
    private void requestChannelList() {
        if (UserProfile.getInstance().isCredentialsEmpty()) return;
        EvneLixManager.getInstance().getChannelList();
    }

    @Override
    public void onAvailableOutDevice(int i) {

    }

    @Override
    public void onCallAiAgent(final boolean ok, final String reason) {
        // Unlike most callbacks, event 44 is posted on the calling thread, and the ok flag and
        // reason reach only the log.
        Log.e("TAG", "call ai agent==" + ok + "==reason==" + reason);
        EventBus.getDefault().post(new EventMessage(44, 0, 0, null));
    }

    @Override
    public void onChangeSecretCodeChannelNameResult(final boolean ok, final int cid, final String name, final String error) {
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new Runnable() {
            @Override
            public void run() {
                if (renameCallback != null) renameCallback.onResult(ok, name);
                if (!ok && !TextUtils.isEmpty(error)) {
                    EventBus.getDefault().post(new EventMessage(17, 0, 0, error));
                }
                if (ok) {
                    EventBus.getDefault().post(new EventMessage(26, 0, 0, name, String.valueOf(cid)));
                    // The copy holds the same Channel objects, so setting name changes the
                    // existing entries in place; channels is then swapped for a new list holding
                    // them.
                    ArrayList list = new ArrayList(channels);
                    for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
                        Channel channel = (Channel) iterator.next();
                        if (channel.cid == cid) channel.name = name;
                    }
                    channels = new ArrayList(list);
                    EventBus.getDefault().post(new EventMessage(7, 0, 0, null));
                }
            }
        });
    }

    @Override
    public void onChangeSecretCodeChannelPasswordResult(boolean b, int i, String s, String s1) {

    }

    @Override
    public void onChannelListGet(final List list) {
        Log.e("fisher", "onChannelListGet: =====" + list.size());
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new Runnable() {
            @Override
            public void run() {
                if (!channels.isEmpty()) channels.clear();
                if (!channelColors.isEmpty()) channelColors.clear();
                if (!list.isEmpty()) {
                    // de-duplicate by channel id, the later entry wins
                    channels.addAll(((List<Channel>) list).stream().collect(Collectors.toMap(Channel::getCid, Function.identity(), (key1, key2) -> key2)).values());
                    if (currentChannel != null) {
                        // findFirst searches the raw list, so with repeated cids it picks the
                        // first match, A above, rather than the kept B; a current channel missing
                        // from the new list becomes null. With an empty incoming list,
                        // currentChannel is left untouched.
                        currentChannel = ((List<Channel>) list).stream().filter(c -> c.cid == currentChannel.cid).findFirst().orElse(null);
                    }
                }
                saveChannels(new ArrayList(channels));
                EventBus.getDefault().post(new EventMessage(7, 0, 0, null));
            }
        });
    }

    @Override
    public void onChannelListUpdate(int n) {
        // The count is only logged; every update triggers a full list request on the main thread.
        Log.e("fisher", "onChannelListUpdate: =====" + n);
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new Runnable() {
            @Override
            public void run() {
                requestChannelList();
            }
        });
    }

    @Override
    public void onChannelMemberListGet(int cid, final List list) {
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new Runnable() {
            @Override
            public void run() {
                ArrayList filterList = new ArrayList();
                Set<Integer> uids = new HashSet();
                // The first contact for each id is kept in list order, but a nickname is stored
                // for every contact, so a later duplicate's nickname wins. Example: contacts (5,
                // "a") and (5, "b") keep the first contact, while userNicks maps 5 to "b".
                for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
                    Contact contact = (Contact) iterator.next();
                    int id = contact.id;
                    if (!uids.contains(Integer.valueOf(id))) {
                        uids.add(Integer.valueOf(id));
                        filterList.add(contact);
                    }
                    userNicks.put(contact.id, contact.nick);
                }
                // A new map is built and swapped in rather than writing into the one currently
                // held.
                HashMap map = new HashMap(channelMembers);
                map.put(cid, filterList);
                channelMembers = new HashMap(map);
                EventBus.getDefault().post(new EventMessage(11, 0, 0, null));
            }
        });
    }

    /**
     * This runs on the main thread, where onChannelListGet refills the list. It writes both the
     * list entry and currentChannel, which may be the same object. The refresh then re-resolves
     * currentChannel from the list by sessionId before asking the SDK for members.
     */
    @Override
    public void onChannelPresenceUpdate(int cid, int memberCount, int presenceCount) {
        Log.e("TAG", "onChannelPresenceUpdate: ====" + cid + "====" + memberCount + "=====" + presenceCount);
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new Runnable() {
            @Override
            public void run() {
                for (Iterator iterator = channels.iterator(); iterator.hasNext(); ) {
                    Channel channel = (Channel) iterator.next();
                    if (channel.cid == cid) {
                        channel.memberCount = memberCount;
                        channel.presenceCount = presenceCount;
                        break;
                    }
                }
                if (currentChannel != null && currentChannel.cid == cid) {
                    currentChannel.memberCount = memberCount;
                    currentChannel.presenceCount = presenceCount;
                    Log.e("TAG", "onChannelPresenceUpdate: ======" + currentChannel.cid);
                    refreshCurrentMembers();
                }
                EventBus.getDefault().post(new EventMessage(11, 0, 0, null));
            }
        });
    }

    @Override
    public void onCreateChannelResult(boolean b, int i, String s) {

    }

    @Override
    public void onCreateSecretCodeChannelResult(boolean b, int i, String s, String s1) {

    }

    @Override
    public void onCustomMessage(String s) {
        // The message text is ignored; every custom message reloads the friend list from the
        // stored logs and posts event 15.
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new Runnable() {
            @Override
            public void run() {
                refreshFriendList();
                EventBus.getDefault().post(new EventMessage(15, 0, 0, null));
            }
        });
    }

    @Override
    public void onDeleteSecretCodeChannelResult(boolean b, int i, String s) {

    }

    @Override
    public void onDismissAiAgent(final boolean ok, final String reason) {
        Log.e("TAG", "dismiss ai agent==" + ok + "==reason==" + reason);
        // Like the call result, event 45 is posted on the calling thread, and its arguments are
        // only logged.
        EventBus.getDefault().post(new EventMessage(45, 0, 0, null));
    }

    @Override
    public void onFriendListGet(List list) {

    }

    @Override
    public void onHistoryRecordUpdated(final HistoryRecord historyRecord) {
        Log.e("TAG", "onHistoryRecordUpdated: ====" + historyRecord);
        // One updated record triggers a reload of the whole session's history, which loadHistory
        // skips for session ids of 0 or below or when credentials are missing.
        loadHistory(historyRecord.session);
    }

    /**
     * The entry for session sid is replaced whole, never merged. This runs on the caller's thread,
     * and only the event is posted on the main thread.
     */
    @Override
    public void onHistoryRecordsReady(final int sid, final ArrayList records) {
        Log.e("TAG", "onHistoryRecordsReady: ====" + sid + "==s=" + records.size());
        ArrayList list = (ArrayList) historyRecords.get(sid);
        HashMap map = new HashMap(historyRecords);
        if (list != null) map.remove(sid);
        map.put(sid, records);
        historyRecords = new HashMap(map);
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EventMessage(14, 0, 0, null));
            }
        });
    }

    @Override
    public void onIconDownloadResult(boolean b, byte[] bytes) {

    }

    @Override
    public void onInitFinish() {
        // Both flags change on the calling thread right away, so login checks pass at once; only
        // event 6 waits for the main thread.
        initialized = true;
        starting = false;
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EventMessage(6, 0, 0, null));
            }
        });
    }

    @Override
    public void onJoinSecretCodeChannelResult(boolean b, int i, String s) {

    }

    @Override
    public void onLogout() {
        // Only logged; the local cleanup lives in logout and clearAll.
        Log.e("TAG", "onLogout: =======");
    }

    @Override
    public void onPlayLastSpeaking(final int n, final int n2) {
        // Events 12 and 13 mark the start and end of last-speaking playback; the numeric arguments
        // are only logged.
        Log.e("TAG", "onPlayLastSpeaking: ====" + n + "===i1===" + n2);
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EventMessage(12, 0, 0, null));
            }
        });
    }

    @Override
    public void onPlayLastSpeakingEnd(final int n) {
        Log.e("TAG", "onPlayLastSpeakingEnd: ====" + n);
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EventMessage(13, 0, 0, null));
            }
        });

    }

    @Override
    public void onPublicMessage(int sessionId, String body) {
        Log.i("TAG", "onPublicMessage: ===---i---" + sessionId + "===s==" + body);
        // Event 32 is posted only for the exact body "chan_deleted" on the current session; any
        // other message is only logged.
        if (body.equals("chan_deleted") && sessionId == this.sessionId)
            EventBus.getDefault().post(new EventMessage(32, 0, 0, null));

    }

    @Override
    public void onQueryChannelInfoResult(boolean b, int i, String s) {

    }

    @Override
    public void onQuerySecretCodeChannelOwnerResult(boolean b, final int i, final int n, final String s, String s1) {
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new Runnable() {
            @Override
            public void run() {
                // Forwards to the callback stored by queryChannelOwner, on the main thread; the
                // last string argument is dropped, and nothing happens while no callback has been
                // stored.
                if (ownerCallback != null) ownerCallback.onResult(b, i, n, s);
            }
        });
    }

    @Override
    public void onQuerySecretCodeChannelPasswordResult(boolean b, int i, String s, String s1) {

    }

    @Override
    public void onQueryUserInfoBySNResult(boolean b, String s, String s1) {

    }

    @Override
    public void onRemoveSNBindResult(boolean b, int i, String s) {

    }

    @Override
    public void onRemoveSecretCodeChannelMemberResult(final boolean ok, int cid, final String message) {
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new Runnable() {
            @Override
            public void run() {
                // Reports through the same stored callback that removeChannelMembers uses, so a
                // removal can be reported by both paths; a failure with text also posts event 17.
                removeCallback.onResult(ok, message);
                if (!ok && !TextUtils.isEmpty(message)) {
                    EventBus.getDefault().post(new EventMessage(17, 0, 0, message));
                }
            }
        });
    }

    /**
     * The return statements exit only this Runnable. States -4 and 2 are ignored while a login
     * started by login or autoLogin is still pending; -3 (refused) ends it. States 0 and 1 always
     * reset the role to 0. State 3 ends the pending login, stores the uid with role 1 and reloads
     * the friend list. Any other state does nothing.
     */
    @Override
    public void onSelfStateChange(final int uid, final int state, final String reason) {
        Log.e("TAG", "onSelfStateChange: ====" + state + ",===" + reason);
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case -4:
                        if (loginPending) return;
                        UserProfile.getInstance().setUserRole(0);
                        EventBus.getDefault().post(new EventMessage(22, 0, 0, null));
                        // falls through to the offline handling of -3
                    case -3:
                        // a refused login ends the login in flight
                        loginPending = false;
                        EventBus.getDefault().post(new EventMessage(4, 0, 0, null));
                        UserProfile.getInstance().setUserId(-1);
                        UserProfile.getInstance().setUserRole(0);
                        break;
                    case 0:
                        UserProfile.getInstance().setUserRole(0);
                        EventBus.getDefault().post(new EventMessage(0, 0, 0, null));
                        break;
                    case 1:
                        UserProfile.getInstance().setUserRole(0);
                        EventBus.getDefault().post(new EventMessage(1, 0, 0, null));
                        break;
                    case 2:
                        if (loginPending) return;
                        EventBus.getDefault().post(new EventMessage(2, 0, 0, null));
                        UserProfile.getInstance().setUserId(-1);
                        UserProfile.getInstance().setUserRole(0);
                        break;
                    case 3:
                        loginPending = false;
                        EventBus.getDefault().post(new EventMessage(3, 0, 0, null));
                        UserProfile.getInstance().setUserId(uid);
                        UserProfile.getInstance().setUserRole(1);
                        refreshFriendList();
                        break;
                }

            }
        });
    }

    @Override
    public void onSendMessageToChannelResult(boolean b, int i, String s) {

    }

    /**
     * currentChannel becomes a new Channel object rather than the matching entry in channels.
     * switchSession compares by identity, so it sees these as different until
     * refreshCurrentMembers swaps the list entry in. The session is recorded on the caller's thread,
     * as onSessionReleased clears it there, so the presence update that follows finds it.
     */
    @Override
    public void onSessionEstablished(final int i, final int sid, final String s) {
        Log.e("TAG", "onSessionEstablished: =====" + i + "==i1==" + sid + "==s==" + s);
        sessionId = sid;
        currentChannel = new Channel(i, sid, s);
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new Runnable() {
            @Override
            public void run() {
                Log.e("TAG", "m_cur_session_id===: " + sessionId);
                EventBus.getDefault().post(new EventMessage(7, 0, 0, null));
            }
        });
    }

    @Override
    public void onSessionMonitored(int monitorType, int sessionId, int errorCode) {
    }

    @Override
    public void onSessionReleased() {
        Log.e("TAG", "onSessionReleased: =====");
        // Event 46 follows on the main thread; quitChannel and deleteChannel reset these same two
        // fields when the current channel goes away.
        sessionId = -1;
        currentChannel = null;
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EventMessage(46, 0, 0, null));
            }
        });
    }

    @Override
    public void onSessionTalkIndicate(final int talkingSessionId, final String talkerName, final boolean b) {
        Log.e("TAG", "onSessionTalkIndicate: ====" + talkingSessionId + "==s=" + talkerName + "===b==" + b);
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new Runnable() {
            @Override
            public void run() {
                // Example: (-1, "", false) gives talking false and event 35; (12, "x", false)
                // gives talking true and event 10; (-1, "x", false) still gives event 10, because
                // event 35 needs both an id of -1 and an empty name.
                talking = !TextUtils.isEmpty(talkerName);
                TalkManager.this.talkerName = talkerName;
                talkFlag = b;
                TalkManager.this.talkingSessionId = talkingSessionId;
                if (talkingSessionId == -1 && TextUtils.isEmpty(talkerName)) {
                    EventBus.getDefault().post(new EventMessage(35, 0, 0, null));
                } else {
                    EventBus.getDefault().post(new EventMessage(10, 0, 0, null));
                }
            }
        });
    }

    @Override
    public void onSessionUnmonitored(int monitorType, int sessionId, int errorCode) {
    }

    @Override
    public void onSetUserIconResult(boolean b, int i, String s) {

    }

    @Override
    public void onSetUserNickNameResult(boolean b, int i, String s) {

    }

    @Override
    public void onTalkRequestFailed(int reason, String extra) {
        Log.e("TAG", "onTalkRequestFailed: ====" + reason + "====" + extra);
    }

    @Override
    public void onUnDisturbed(final boolean voiceState) {
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new Runnable() {
            @Override
            public void run() {
                // The voice state is stored in UserProfile before event 9 tells listeners to read
                // it.
                UserProfile.getInstance().setVoiceState(voiceState);
                EventBus.getDefault().post(new EventMessage(9, 0, 0, null));
            }
        });
    }

    @Override
    public void onUserDelete(boolean b, String s) {

    }

    @Override
    public void onUserIconUpdate(int uid, String icon) {
        // The map is written on the calling thread; only event 27 moves to the main thread.
        userIcons.put(uid, icon);
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EventMessage(27, 0, 0, null));
            }
        });
    }

    @Override
    public void onUserKickOut() {
        // Local state is left as it is here; the app learns of the kick-out only through event 43.
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EventMessage(43, 0, 0, null));
            }
        });
    }
    @Override
    public void onUserNickNameChanged(final boolean b, final int uid, final String nick) {
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new Runnable() {
            @Override
            public void run() {
                // Only the logged-in user's own nickname change is applied; changes for other uids
                // and the boolean flag are ignored.
                if (UserProfile.getInstance().getUserId() == uid) {
                    UserProfile.getInstance().setNickName(nick);
                    userNicks.put(uid, nick);
                    EventBus.getDefault().post(new EventMessage(47, 0, 0, null));
                }
            }
        });
    }

    public interface PasswordCallback {
        void onResult(boolean ok, String password);
    }

    public void playHistory(final int index, final HistoryRecord record) {
        // Like setMute, requestTalk and the other SDK pass-throughs here, this returns silently
        // when UserProfile holds no credentials.
        if (UserProfile.getInstance().isCredentialsEmpty()) return;
        EvneLixManager.getInstance().playHistoryRecord(index, record);
    }

    public void stopHistoryPlay() {
        if (UserProfile.getInstance().isCredentialsEmpty()) return;
        EvneLixManager.getInstance().stopPlayHistory();
    }

    public void quitChannelById(int cid) {
        quitChannel(String.valueOf(cid));
    }

    private void quitChannel(final String cidStr) {
        EvneLixManager.getInstance().quitChannel(UserProfile.getInstance().getToken(), cidStr, new ITLCallback<String>() {
            @Override
            public void onSuccess(String message) {
                // If the quit channel is the current session, the session is dropped locally
                // before the list is updated.
                if (Integer.parseInt(cidStr) == sessionId) {
                    sessionId = -1;
                    currentChannel = null;
                }
                // Iterating a copy while removing from channels avoids
                // ConcurrentModificationException and removes every entry that carries this cid.
                ArrayList list = new ArrayList(channels);
                for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
                    Channel channel = (Channel) iterator.next();
                    if (channel.cid == Integer.parseInt(cidStr)) channels.remove(channel);
                }
                EventBus.getDefault().post(new EventMessage(37, 0, 0, null));
                // Drops the cached records for the channel and also asks the SDK to clear its
                // stored ones.
                clearHistoryRecord(Integer.parseInt(cidStr));
            }

            @Override
            public void onFail(int code, String msg) {
                // A 401 posts only event 36; any other failure posts event 17 with the server
                // text.
                if (code == 401)
                    EventBus.getDefault().post(new EventMessage(36, 0, 0, null));
                else
                    EventBus.getDefault().post(new EventMessage(17, 0, 0, msg));
            }
        });
    }

    public void setMute(final boolean voiceState, int cid) {
        if (UserProfile.getInstance().isCredentialsEmpty()) return;
        EvneLixManager.getInstance().setMuteState(voiceState, cid);
    }

    public void logout() {
        // Local caches and prefs are wiped before the SDK logout, then startPoc is called on the
        // SDK manager.
        clearAll();
        EvneLixManager.getInstance().logoutUser();
        EvneLixManager.getInstance().startPoc();
    }

    /**
     * Event 30 is posted before the upload starts. Success (28) and failure (29) are reported on the
     * main thread.
     */
    public void startLogUpload() {
        // Nothing happens without a token or before init has created logWriter.
        if (TextUtils.isEmpty(UserProfile.getInstance().getToken())) return;
        if (logWriter == null) return;
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EventMessage(30, 0, 0, null));
            }
        });

        logWriter.upload(new FileLogger.UploadCallback() {
            @Override
            public void onSuccess() {
                ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new EventMessage(28, 0, 0, null));
                    }
                });
            }

            @Override
            public void onFailure(String errorMsg) {
                ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new EventMessage(29, 0, 0, null));
                    }
                });
            }
        });
    }

    public interface OwnerQueryCallback {
        void onResult(boolean success, int code, int userId, String uin);
    }

    public interface RemoveMembersCallback {
        void onResult(boolean ok, String message);
    }

    public interface RenameCallback {
        void onResult(boolean ok, String message);
    }

    public interface CreateCallback {
        void onResult(boolean ok, int code, String message);
    }

    public boolean containsChannel(int cid) {
        boolean find = false;
        // Scans a copy so a list change during the scan cannot break the iteration.
        for (Iterator iterator = new ArrayList(channels).iterator(); iterator.hasNext(); ) {
            Channel channel = (Channel) iterator.next();
            if (channel.cid == cid) {
                find = true;
                break;
            }
        }
        return find;
    }

    public void reportGps(String longitude, String latitude, String speed) {
        // Skipped when the SDK has no device API or no credentials are stored; the three values
        // pass through as strings unchanged.
        if (EvneLixManager.getInstance().getDeviceApi() == null || UserProfile.getInstance().isCredentialsEmpty()) return;
        EvneLixManager.getInstance().getDeviceApi().reportGps(longitude, latitude, speed);
    }

    public void kickOut() {
        // Local state is cleared synchronously, while the SDK kick call is dispatched through
        // ThreadDispatcher with a null thread name rather than the main thread name.
        clearAll();
        ThreadDispatcher.runOn(null, new Runnable() {
            @Override
            public void run() {
                EvneLixManager.getInstance().kickUser();
            }
        });
    }

    /**
     * Resetting both flags lets init run again. Cached channels, members and history are not
     * cleared here.
     */
    public void shutdown() {
        starting = false;
        initialized = false;
        if (logWriter != null) logWriter.shutdown();
        EvneLixManager.getInstance().deInit();
    }

    public int pickColor(int id) {
        final String[] colors = {"#e91e63", "#FF9800", "#673ab7", "#E91E63", "#FF5722"};

        // The seed is the hash of the id's decimal text, so one id always maps to the same of the
        // five entries across calls and runs. Example: id 42 seeds with "42".hashCode(), which is
        // 52 times 31 plus 50, or 1662.
        Random random = new Random(String.valueOf(id).hashCode());
        int index = random.nextInt(colors.length);
        String color = colors[index];
        return Color.parseColor(color);
    }

    public int getChannelColor(int id) {
        // Ids not in the cache, and every id while the cache is empty, get the seeded pickColor
        // value.
        if (channelColors.isEmpty()) return pickColor(id);
        else if (!channelColors.containsKey(id)) return pickColor(id);
        else return (int) channelColors.get(id);
    }

    public boolean isTalking() {
        return talking;
    }

    public boolean isTalkIdle() {
        // Example: talking true, talkingSessionId 5 and talkFlag false give false; after
        // releaseTalk sets talkingSessionId to -1, the result is true even though talking stays
        // true.
        return !talking || talkingSessionId == -1 || talkFlag;
    }

    public int getMemberRole(int uid) {
        // Returns -1 for any uid that putMemberRole has not stored.
        if (memberRoles == null) return -1;
        else if (memberRoles.containsKey(uid)) return (int) memberRoles.get(uid);
        else return -1;
    }

    public ArrayList getChannels() {
        // The list is new, but its Channel objects are shared, so changes to them show in
        // channels.
        return new ArrayList(channels);
    }

    public Channel getCurrentChannel() {
        return currentChannel;
    }

    public void refreshCurrentMembers() {
        // Matches channel.cid against sessionId. If no entry matches, currentChannel keeps its
        // previous value, which may be the separate object from onSessionEstablished or null.
        for (Iterator iterator = channels.iterator(); iterator.hasNext(); ) {
            Channel channel = (Channel) iterator.next();
            if (channel.cid == sessionId) {
                currentChannel = channel;
                break;
            }
        }
        Log.e("TAG", "get_cur_channel_members: ======" + currentChannel);
        // Members are requested only with a current channel and stored credentials; their arrival
        // fills channelMembers through onChannelMemberListGet.
        if (currentChannel != null && !UserProfile.getInstance().isCredentialsEmpty()) {
            Log.e("TAG", "get_cur_channel_members: ======" + currentChannel.cid);
            EvneLixManager.getInstance().getChannelMembers(currentChannel);
        }
    }

    public String getUserIcon(int uid) {
        // Null for a uid whose icon has not arrived through onUserIconUpdate.
        return (String) userIcons.get(uid);
    }

    public String getUserNick(int uid) {
        // Null for a uid not seen in a member list or own nickname change.
        return (String) userNicks.get(uid);
    }

    public ArrayList getChannelMembers(int sessionId) {
        // The map copy is discarded; the caller gets the stored list itself, or null for an
        // unknown id.
        HashMap map = new HashMap(channelMembers);
        return (ArrayList) map.get(sessionId);
    }

    public ArrayList getFriendList() {
        // Returns the live list, which refreshFriendList and clearAll empty in place.
        return friendList;
    }

    public int getSessionId() {
        Log.e("TAG", "m_cur_session_id===: " + sessionId);
        return sessionId;
    }

    public ArrayList getHistoryRecords(int sessionId) {
        // As with members, the stored list itself comes back, or null when no records have arrived
        // for that id.
        HashMap map = new HashMap(historyRecords);
        return (ArrayList) map.get(sessionId);
    }

    public int getTalkingSessionId() {
        return talkingSessionId;
    }

    public String getTalkerName() {
        return talkerName;
    }

    public void switchSession(Channel channel) {
        // The AI agent on the current channel is dismissed first, even when channel is null or is
        // the current one.
        if (currentChannel != null)
            EvneLixManager.getInstance().dismissAiAgent(currentChannel.cid);
        if (channel == null) return;
        // This compares references, so a current channel built by onSessionEstablished differs
        // from the list entry with the same cid and starts a new session call.
        if (currentChannel != channel) {
            if (UserProfile.getInstance().isCredentialsEmpty()) return;
            EvneLixManager.getInstance().sessionCall(channel);
        } else {
            ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new EventMessage(7, 0, 0, null));
                }
            });
        }
    }

    public void loadHistory(int sessionId) {
        // Session ids of 0 or below are ignored, as are calls without stored credentials.
        if (sessionId <= 0) return;
        if (UserProfile.getInstance().isCredentialsEmpty()) return;
        EvneLixManager.getInstance().getAllHistoryRecordAsync(sessionId);
    }

    public void clearHistoryCache() {
        // Local only; unlike clearHistoryRecord, no SDK call is made.
        if (historyRecords.size() > 0) historyRecords.clear();
    }

    public void clearHistoryRecord(int cid) {
        // The cached entry is removed only for a positive cid, but the SDK call below runs for any
        // cid, with the current user id.
        if (cid > 0) {
            ArrayList list = (ArrayList) historyRecords.get(cid);
            if (list != null) historyRecords.remove(cid);
        }
        EvneLixManager.getInstance().clearHistoryRecord(UserProfile.getInstance().getUserId(), cid);
    }

    /**
     * This does nothing before onInitFinish or while a login is pending. loginPending is raised
     * before the SDK call, matching autoLogin.
     */
    public void login(String account, String pass) {
        if (!initialized || loginPending) return;
        loginPending = true;
        EvneLixManager.getInstance().login(account, pass);
    }

    /**
     * This wipes channels, members, friends, icons, roles and nicks, plus the whole "evnelix"
     * prefs file including saved channels. History records and talk state are left as they are;
     * clearHistoryCache handles history.
     */
    public void clearAll() {
        sessionId = -1;
        currentChannel = null;
        if (!channels.isEmpty()) channels.clear();
        if (!channelMembers.isEmpty()) channelMembers.clear();
        if (!friendList.isEmpty()) friendList.clear();
        if (!userIcons.isEmpty()) userIcons.clear();
        if (!memberRoles.isEmpty()) memberRoles.clear();
        if (!userNicks.isEmpty()) userNicks.clear();
        clearPreferences();
    }

    public void createChannelWithCallback(String channelName, CreateCallback createCallback) {
        createChannel(channelName, createCallback);
    }

    private void createChannel(final String name, final CreateCallback callback) {
        for (Iterator iterator = new ArrayList(channels).iterator(); iterator.hasNext(); ) {
            Channel channel = (Channel) iterator.next();
            // The name check is an exact, case-sensitive match against a snapshot; a duplicate
            // returns false, -1 and a fixed message without any request.
            if (name.equals(channel.name)) {
                if (callback != null) callback.onResult(false, -1, "队伍名已存在，请重新取名");
                return;
            }
        }
        EvneLixManager.getInstance().createChannel(UserProfile.getInstance().getToken(), name, new ITLCallback<ChannelPwdBean>() {
            @Override
            public void onSuccess(ChannelPwdBean channelPwdBean) {
                // Success reports code 0 but leaves channels unchanged.
                if (callback != null) callback.onResult(true, 0, null);
            }

            @Override
            public void onFail(int code, String msg) {
                // The callback hears the failure before a 401 posts event 36.
                if (callback != null) callback.onResult(false, code, msg);
                if (code == 401)
                    EventBus.getDefault().post(new EventMessage(36, 0, 0, null));
            }
        });
    }

    public void joinChannelWithCallback(String joinCode, JoinCallback joinCallback) {
        // Stored in a field, so the result goes to whichever callback was passed most recently.
        this.joinCallback = joinCallback;
        joinChannel(joinCode);
    }

    private void joinChannel(String joinCode) {
        // Snapshot taken before the request, so the duplicate check below uses the channels as
        // they were when the join began.
        ArrayList list = new ArrayList(channels);
        EvneLixManager.getInstance().joinChannel(UserProfile.getInstance().getToken(), joinCode, new ITLCallback<Channel>() {
            @Override
            public void onSuccess(Channel channel) {
                for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
                    Channel existing = (Channel) iterator.next();
                    // An already listed cid gives false, a fixed message and -1; otherwise the
                    // callback gets true and the new cid, and the channel is not added to channels
                    // here.
                    if (existing.cid != channel.cid) continue;
                    else {
                        if (joinCallback != null)
                            joinCallback.onResult(false, "队伍已存在，无须重复加入", -1);
                        return;
                    }
                }
                if (joinCallback != null) joinCallback.onResult(true, null, channel.cid);
            }

            @Override
            public void onFail(int code, String msg) {
                // Every failure reaches the callback with the server text, and a 401 also posts
                // event 36.
                if (joinCallback != null) joinCallback.onResult(false, msg, -1);
                if (code == 401)
                    EventBus.getDefault().post(new EventMessage(36, 0, 0, null));
            }
        });
    }

    public interface JoinCallback {
        void onResult(boolean z, String error, int cid);
    }

    public void deleteChannelById(int id) {
        deleteChannel(String.valueOf(id));
    }

    /**
     * This uses the same cid parsing and copy-then-remove pattern as quitChannel, but keeps
     * history records and passes the server text in event 31.
     */
    private void deleteChannel(final String cidStr) {
        EvneLixManager.getInstance().delChannel(UserProfile.getInstance().getToken(), cidStr, new ITLCallback<String>() {
            @Override
            public void onSuccess(final String message) {
                if (Integer.parseInt(cidStr) == sessionId) {
                    sessionId = -1;
                    currentChannel = null;
                }
                ArrayList list = new ArrayList(channels);
                for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
                    Channel channel = (Channel) iterator.next();
                    if (channel.cid == Integer.parseInt(cidStr)) channels.remove(channel);
                }
                // The server's success text travels in event 31.
                EventBus.getDefault().post(new EventMessage(31, 0, 0, message));
            }

            @Override
            public void onFail(int code, String msg) {
                if (code == 401)
                    EventBus.getDefault().post(new EventMessage(36, 0, 0, null));
                else
                    EventBus.getDefault().post(new EventMessage(17, 0, 0, msg));
            }
        });
    }

    /**
     * Each id is turned into text with String.valueOf, and cid is sent as the channel id string.
     */
    public void removeMembers(RemoveMembersCallback callback, int cid, List uids) {
        removeCallback = callback;
        String[] ids = new String[uids.size()];
        for (int i = 0; i < uids.size(); i++) {
            ids[i] = String.valueOf(uids.get(i));
        }
        removeChannelMembers(String.valueOf(cid), ids);
    }

    private void removeChannelMembers(final String cidStr, String[] uids) {
        EvneLixManager.getInstance().delChannelMembers(UserProfile.getInstance().getToken(), cidStr, uids, new ITLCallback<String>() {
            @Override
            public void onSuccess(String message) {
                // On success no event is posted; listeners rely on the callback alone.
                if (removeCallback != null) removeCallback.onResult(true, message);

            }

            @Override
            public void onFail(int code, String msg) {
                // The callback hears first, then a 401 posts event 36 or any other failure posts
                // event 17.
                if (removeCallback != null) removeCallback.onResult(false, msg);
                if (code == 401)
                    EventBus.getDefault().post(new EventMessage(36, 0, 0, null));
                else
                    EventBus.getDefault().post(new EventMessage(17, 0, 0, msg));
            }
        });
    }

    public void renameChannelWithCallback(RenameCallback renameCallback, String name, int channelId) {
        this.renameCallback = renameCallback;
        renameChannel(String.valueOf(channelId), name);
    }

    private void renameChannel(final String cidStr, final String name) {
        // Any channel with the same name blocks the rename, including the channel being renamed,
        // so renaming a channel to its current name is refused locally.
        for (Iterator iterator = new ArrayList(channels).iterator(); iterator.hasNext(); ) {
            Channel channel = (Channel) iterator.next();
            if (name.equals(channel.name)) {
                if (renameCallback != null) renameCallback.onResult(false, "队伍名已存在，请重新取名");
                return;
            }
        }
        EvneLixManager.getInstance().updateChannelName(UserProfile.getInstance().getToken(), cidStr, name, new ITLCallback<ChannelPwdBean>() {
            @Override
            public void onSuccess(final ChannelPwdBean channelPwdBean) {
                // The name reported and stored comes from the server response, not the requested
                // name.
                if (renameCallback != null)
                    renameCallback.onResult(true, channelPwdBean.getName());
                EventBus.getDefault().post(new EventMessage(26, 0, 0, channelPwdBean.getName(), cidStr));
                // The copy shares the Channel objects, so names change in place; the list is saved
                // to prefs before channels is swapped for a new copy.
                ArrayList list = new ArrayList(channels);
                for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
                    Channel channel = (Channel) iterator.next();
                    if (channel.cid == Integer.parseInt(cidStr)) channel.name = channelPwdBean.getName();
                }
                saveChannels(list);
                channels = new ArrayList(list);
                EventBus.getDefault().post(new EventMessage(7, 0, 0, null));
            }

            @Override
            public void onFail(int code, String msg) {
                // The callback hears the failure; only a 401 posts an event, and other failures
                // post no event 17.
                if (renameCallback != null) renameCallback.onResult(false, msg);
                if (code == 401)
                    EventBus.getDefault().post(new EventMessage(36, 0, 0, null));
            }
        });
    }

    public void queryChannelOwner(OwnerQueryCallback callback, int channelId) {
        // This callback is the one onQuerySecretCodeChannelOwnerResult invokes on the main thread.
        this.ownerCallback = callback;
        EvneLixManager.getInstance().querySecretCodeChannelOwner(channelId);
    }

    public void fetchChannelPasswordWithCallback(int channelId, PasswordCallback callback) {
        passwordCallback = callback;
        fetchChannelPassword(String.valueOf(channelId));
    }

    private void fetchChannelPassword(String cidStr) {
        EvneLixManager.getInstance().getChannelPassword(UserProfile.getInstance().getToken(), cidStr, 3600, new ITLCallback<String>() {
            @Override
            public void onSuccess(String password) {
                if (passwordCallback != null) passwordCallback.onResult(true, password);
            }

            @Override
            public void onFail(int code, String msg) {
                // Here event 36 is posted before the callback hears the failure, the reverse of
                // createChannel and joinChannel, and non-401 failures post no event.
                if (code == 401)
                    EventBus.getDefault().post(new EventMessage(36, 0, 0, null));
                if (passwordCallback != null) passwordCallback.onResult(false, msg);
            }
        });
    }

    public void releaseTalk() {
        if (UserProfile.getInstance().isCredentialsEmpty()) return;
        EvneLixManager.getInstance().releaseTalk();
        // The talker fields reset right away, while talking and talkFlag keep their values until
        // the next onSessionTalkIndicate.
        talkerName = null;
        talkingSessionId = -1;
    }

    public void putMemberRole(int userId, int role) {
        // A later call for the same uid replaces the stored role.
        memberRoles.put(userId, role);
    }

    public void requestTalk() {
        if (UserProfile.getInstance().isCredentialsEmpty()) return;
        // A refused request is only logged in onTalkRequestFailed; no event is posted for it.
        EvneLixManager.getInstance().requestTalk();
    }

}
