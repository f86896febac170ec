package com.evnelix.api;

import com.cymero.sdk.entity.Channel;
import com.cymero.sdk.entity.Contact;
import com.cymero.tlDev.HistoryRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * TourLink生命周期函数
 */
public interface TLLifeCycleCallback {
    // 平台状态读写服务状态回调
    /**
     * 初始化完成并开始可用
     */
    void onInitFinish();

    /**
     * 指明当前可用的外放设备
     * @param type
     */
    void onAvailableOutDevice(int type);

    /**
     * 设备退出
     */
    void onLogout();

    /**
     * 用户被踢出
     */
    void onUserKickOut();

    /**
     * 本人状态更新
     * @param channelId
     * @param state
     * @param data
     */
    void onSelfStateChange(int channelId, int state, String data);

    // SDK通讯服务状态回调
    /**
     * 通话建立
     * @param tlChannelId
     * @param sessionId
     */
    void onSessionEstablished(int tlChannelId,
                              int sessionId, String mhId);

    /**
     * 会话被释放
     */
    void onSessionReleased();

    /**
     * Carries sessionId and mhId with the talk flag, not the tlChannelId that onSessionEstablished
     * reports.
     */
    void onSessionTalkIndicate(int sessionId,
                               String mhId, boolean talkStatus);

    /**
     * Monitor and unmonitor callbacks take the same three ids, so an implementer can pair them by
     * tlChannelId, sessionId and monitorMemberId.
     */
    void onSessionMonitored(int tlChannelId, int sessionId, int monitorMemberId);

    void onSessionUnmonitored(int tlChannelId,
                              int sessionId, int monitorMemberId);

    /**
     * 未能成功请求发言权,并附带原因,可根据原因给与用户提示
     * @param tlChannelId
     * @param reason
     */
    void onTalkRequestFailed(int tlChannelId, String reason);

    /**
     * 查询回调
     * @param result 结果
     * @param records 查询记录
     */
    void onHistoryRecordsReady(int result, ArrayList<HistoryRecord> records);

    /**
     * 通知历史记录更新
     * @param newHistoryRecord
     */
    void onHistoryRecordUpdated(HistoryRecord newHistoryRecord);

    /**
     * 获取最后一条发言用户的回调
     * @param onlineState
     * @param membershipId
     */
    void onPlayLastSpeaking(int onlineState, int membershipId);

    /**
     * 获取最后一条发言用户结束回调
     * @param result
     */
    void onPlayLastSpeakingEnd(int result);

    /**
     * 勿扰模式的回调
     * @param result
     */
    void onUnDisturbed(boolean result);
    // 平台基础服务回调
    void onIconDownloadResult(boolean result, byte[] iconData);

    /**
     * As in the other result callbacks here, the boolean result comes first, followed by the ids
     * and text it carries.
     */
    void onSetUserIconResult(boolean result, int membershipId, String uRL);

    /**
     * Differs from onSetUserNickNameResult, which passes a message String instead of the nick
     * name.
     */
    void onUserNickNameChanged(boolean result, int membershipId, String nickName);

    //secret code
    /**
     * 创建频道回调
     *
     * @param memberId 成员ID
     * @param channelName 频道名
     * @param channelPassword 频道密码
     */
    void onCreateSecretCodeChannelResult(boolean result, int memberId, String channelName, String channelPassword);

    /**
     * Same argument shape as onCreateSecretCodeChannelResult, so both can share handling of
     * memberId, channelName and channelPassword.
     */
    void onQuerySecretCodeChannelPasswordResult(boolean result, int memberId, String channelName, String channelPassword);

    /**
     * Adds manageType before the name and password; otherwise it matches the password query
     * result.
     */
    void onQuerySecretCodeChannelOwnerResult(boolean result, int memberId, int manageType, String channelName, String channelPassword);

    /**
     * 加入频道回调
     *
     * @param result  请求是否成功
     * @param channelId
     * @param message 消息回复
     */
    void onJoinSecretCodeChannelResult(boolean result, int channelId, String message);

    /**
     * 删除频道回调
     *
     * @param result  请求是否成功
     * @param channelId
     * @param message 消息回复
     */
    void onDeleteSecretCodeChannelResult(boolean result, int channelId, String message);

    /**
     * 频道名字改变回调
     *
     * @param result  请求是否成功
     * @param channelId
     */
    void onChangeSecretCodeChannelNameResult(boolean result, int channelId, String message, String channelName);

    /**
     * 频道密码改变回调
     *
     * @param result  请求是否成功
     * @param channelId
     */
    void onChangeSecretCodeChannelPasswordResult(boolean result, int channelId, String message, String channelPassword);

    /**
     * 移除频道成员回调
     *
     * @param result  请求是否成功
     * @param id
     */
    void onRemoveSecretCodeChannelMemberResult(boolean result, int id, String message);

    /**
     * 自定义消息回调
     * @param data
     */
    void onCustomMessage(String data);

    /**
     * Both AI agent callbacks report only a success flag and a message, with no ids.
     */
    void onDismissAiAgent(boolean result, String message);

    void onCallAiAgent(boolean result, String message);

    /**
     * The user id arrives here as a String uid, while most other callbacks use int ids.
     */
    void onQueryUserInfoBySNResult(boolean result, String uid, String message);

    void onRemoveSNBindResult(boolean result, int id, String message);

    void onQueryChannelInfoResult(boolean result, int id, String message);

    void onCreateChannelResult(boolean result, int id, String message);

    void onUserDelete(boolean result, String message);

    void onSetUserNickNameResult(boolean result, int i, String message);


    void onChannelMemberListGet(int channelId, List<Contact> contacts);

    /**
     * cmd is a raw int; this interface defines no values for it.
     */
    void onChannelPresenceUpdate(int channelId, int userId, int cmd);

    void onChannelListGet(List<Channel> channels);

    void onFriendListGet(List<Contact> contacts);

    /**
     * Carries only a type code, with no channel data.
     */
    void onChannelListUpdate(int type);

    void onSendMessageToChannelResult(boolean result, int channelId, String message);

    void onPublicMessage(int channelId, String data);

    void onUserIconUpdate(int channelId, String url);
}
