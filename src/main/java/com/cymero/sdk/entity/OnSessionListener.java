package com.cymero.sdk.entity;

import java.util.List;

/**
 * 会话监听
 */
public interface OnSessionListener {
    /**
     * Carries no cid or reason, so listeners cannot tell which session ended from this call alone.
     */
    void onSessionReleased();

    void onSessionEstablished(int sessionType, int cid, String desc);

    /**
     * @param type          session type
     * @param onLineMembers members
     */
    void onMonitorSessionSync(int type, int cid, List<Integer> onLineMembers);

    /**
     * @brief inform application that a member joined into current monitor
     * session
     * @param type session type
     * @param cid session identifier
     * @param uid user identifier
     */
    void onSessionMonitored(int type, int cid, int uid);

    /**
     * @param type session type
     * @param cid  session identifier
     * @param uid  user identifier
     */
    void onSessionUnmonitored(int type, int cid, int uid);

    /**
     * @brief 设置频道的讲话角色通知APP
     * @param talkType 对应的AgreeSessionEstablish应答中的角色
     * TALKTYPE_CONSUMER : 听取模式
     * TALKTYPE_PROVIDER : 通话模式
     */
    void onSessionTalkIndicate(int talkType, String name, boolean isSelf);

    void onDismissAiAgent(boolean success, String description);

    /**
     * Like onDismissAiAgent, passes only a flag and text, with no session id.
     */
    void onCallAiAgent(boolean success, String description);

}
