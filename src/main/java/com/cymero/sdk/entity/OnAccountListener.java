package com.cymero.sdk.entity;

import java.util.List;

/**
 * 账号监听
 */
public interface OnAccountListener {

    /**
     * 调试和日志记录回调
     */
    void onLogger(int severityLevel, String text);

    /**
     * 自己特权状态的改变
     * 通知当前自己的会话状态，格规:cg=xx,ad=xx,xx代表数值
     * <r><ab>uid</ab><data>cg,ad</data></r>
     */
    void onSelfStateChange(int uid, int state, String nick);

    /**
     * 收到的所有联系人列表
     *
     * <r><ab>userId</ab>
     * <data>nickname,state,presence</data>
     * </r>
     * state - 注册状态，0：禁用 1：可用 2：离线
     * presence - 代表是否有多个呼叫创建,0表示无，1表示有多个呼叫创建,
     * 有第二个呼叫创建,则在CI0前增加X,如X01,表示此联系人有2个呼叫,
     * 其中01是由电话结束的呼叫,X代表多个呼叫创建
     *
     * @param contacts 联系人对象列表。能获得的信息对象包括:
     *                 <li><i><b>id</b></i> - 联系人ID
     *                 <li><i><b>nick</b></i> - 联系人昵称
     *                 <li><i><b>state</b></i> - 联系人状态,0：禁用 1：可用 2：离线
     *                 <li><i><b>presence</b></i> - 联系人呼叫数量
     */
    void onFriendListGet(List<Contact> contacts);

    void onHibernateState(int state);

    /**
     * iconData carries raw bytes, while onUserIconUpdate below passes icon as a String. action is
     * the only success flag given.
     */
    void onIconDownloadResult(boolean action, byte[] iconData);

    void onUserIconUpdate(int uid, String icon);

    /**
     * 用户昵称更改结果通知
     *
     * @param flag     操作结果, 取值TRUE/FALSE
     * @param userId   用户ID
     * @param nickName 用户昵称
     */
    void onUserNicknameChanged(boolean flag, int userId, String nickName);

    /**
     * <o><ab>cancel discontinuous transmission</ab>
     * <data>0 --- disable cancel 1 --- enable cancel</data></o>*
     *
     * @param flag 取值TRUE=免打扰，取值FALSE=接收所有计算机消息
     */
    void onUnDisturbed(boolean flag);

    /**
     * 联系人热线抢接呼叫通知
     *
     * @param code 抢接呼叫的响应码
     * @param cid  频道的ID，会话处于非在播放状态本通知无效
     * <li>1 - 成功
     * <li>2 - 会话不存在，cid错误
     * <li>3 - 联系人会话状态迁移出错
     * <li>4 - 没有发现座席
     */
    void onPlayLast(int code, int uid, int cid);

    /**
     * 删除联系人的结果
     *
     * @param flag 操作结果, 取值TRUE/FALSE
     * @param uid  用户ID
     */
    void onUserDelete(boolean flag, String uid);

    /**
     * uid arrives as a String here and in onUserDelete, unlike the int uid of the other callbacks.
     */
    void onQueryUserInfoBySNResult(boolean flag, String uid, String errMsg);

    /**
     * Carries no uid, and method is passed through as a bare int with no constants shown for it.
     */
    void onRemoveSNBindResult(boolean flag, int method, String errMsg);
    
    /**
     *  设置用户头像的结果
     */
    void onSetUserIconResult(boolean flag, int uid, String url);
    
    /**
     * 设置用户昵称结果
     * @param flag 设置结果
     * @param uid 用户的ID
     * @param errMsg 错误信息，如果结果flag为true, 此错误信息为空
     */
    void onSetUserNickNameResult(boolean flag, int uid, String errMsg);
}
