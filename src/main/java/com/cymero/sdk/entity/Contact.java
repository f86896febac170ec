/*
 * Holds one contact or channel member as a mutable record: public id, name, nick, priority, state
 * and presence fields, plus private uid, nickName, icon and avatar reached through accessors.
 * state defaults to 2 and priority to Constants.LOWEST_PRIORITY (100), and toString prints every
 * field but icon for logging.
 */
package com.cymero.sdk.entity;

/**
 * 联系人类
 */
public class Contact {

    /// <summary>identifier</summary>
    public int id = 0;
    /// <summary>name</summary>
    public String name = null;
    /// <summary>nickname</summary>
    public String nick = null;
    /**
     * Separate from the public nick field: the four-argument constructor fills nick, setNickName
     * fills nickName, and neither updates the other.
     */
    private String nickName = null;
    /// <summary>priority</summary>
    public int priority = Constants.LOWEST_PRIORITY;
    /// <summary>user state</summary>
    public int state = 2;
    public boolean isPresent = false;
    private String icon;
    /**
     * Independent of the public id field; nothing here copies one to the other.
     */
    private int uid;
    private String avatar;

    /**
     * @brief constructor of contact class
     */
    public Contact() {
    }

    /**
     * name, uid, icon, avatar and nickName stay null or 0, and priority keeps its default.
     */
    public Contact(int id, int state, boolean isPresent, String nickname) {
        this.id = id;
        this.state = state;
        this.isPresent = isPresent;
        this.nick = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getIcon() {
        return icon;
    }

    public String getNickName() {
        return nickName;
    }

    public int getUid() {
        return uid;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        // Leaves out icon, and prints uid in quotes although it is an int.
        return "Contact{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", uid='" + uid + '\'' +
                ", nick='" + nick + '\'' +
                ", nickName='" + nickName + '\'' +
                ", avatar='" + avatar + '\'' +
                ", priority=" + priority +
                ", state=" + state +
                ", isPresent=" + isPresent +
                '}';
    }
}
