package com.cymero.sdk.entity;

import java.util.List;

/**
 * 频道监听
 */
public interface OnChannelListener {

    void onChannelListGet(List<Channel> channels);

    /**
     * 频道列表更新，通知APP
     *
     * @param cid 产生更变的频道
     */
    void onChannelListUpdate(int cid);

    /**
     * 群组成员列表通知
     *
     * @param members 群组成员对象列表。能获得的信息对象包括:
     *                <li><i><b>id</b></i> - 联系人ID
     *                <li><i><b>nick</b></i> - 联系人昵称
     *                <li><i><b>state</b></i> - 联系人状态,0：禁用 1：可用 2：离线
     *                <li><i><b>presence</b></i> - 联系人呼叫数量
     */
    void onChannelMemberListGet(List<Contact> members);

    /**
     * 群组呼叫更新
     *
     * @cid 频道标识,对应 GetChannelList 命令读取的 channel id
     * @presence 频道 PLACE CALL 的座席数目
     * @devices 频道的设备数目
     */
    void onChannelPresenceUpdate(int cid, int members, int presences);

    /**
     * @brief 短消息查询的频道ID和对应的消息通知应用
     */
    void onPublicMessage(int cid, String message);

    /**
     * @brief 创建频道的结果通知
     *
     * @param flag 操作结果, 取值TRUE/FALSE
     * @param cid  频道ID
     */
    void onCreateChannelResult(boolean flag, int cid, String cause);

    /**
     * password is an int here, whereas Channel.password and the secret-code callbacks carry it as
     * a String.
     */
    void onQueryChannelInfoResult(boolean flag, int password, String passExpire);

    void onCreateSecretCodeChannelResult(boolean flag, int cid, String password, String errMsg);

    void onJoinSecretCodeChannelResult(boolean flag, int cid, String errMsg);

    void onQuerySecretCodeChannelPasswordResult(boolean flag, int cid, String password, String errMsg);

    void onQuerySecretCodeChannelOwnerResult(boolean flag, int cid, int owner, String ownerNick, String errMsg);

    void onDeleteSecretCodeChannelResult(boolean flag, int cid, String errMsg);

    void onRemoveSecretCodeChannelMemberResult(boolean flag, int cid, String errMsg);

    void onChangeSecretCodeChannelNameResult(boolean flag, int cid, String name, String errMsg);

    void onChangeSecretCodeChannelPasswordResult(boolean flag, int cid, String password, String errMsg);

    void onSendMessageToChannelResult(boolean flag, int cid, String errMsg);

}
