/*
 * Holds one channel or dialog entry as a plain mutable record: its identity (cid, name), member
 * counts, owner details and password data, with no behaviour beyond field access. Several fields
 * are public and also have getters and setters, so callers may write them either way with the same
 * effect. No setter checks or copies its argument. Deprecated members (type, presenceCount,
 * priority, listen, action) are still stored and returned unchanged.
 */
package com.cymero.sdk.entity;

/**
 * 信道类, 此类对象同时用于 list 形式获得的频道列表和 dialog 会话。
 */
public class Channel {
    /// <summary>identifier </summary>
    public int cid = 0;
    /**
     * Defaults to -1 with the no-argument constructor; the three-argument constructor overwrites
     * it.
     */
    @Deprecated
    public int type = -1;
    /// <summary>channel name or dialog peer name</summary>
    public String name = null;
    /// <summary>number of members</summary>
    public int memberCount = 0;
    /// <summary> number of current placed calls</summary>
    @Deprecated
    public int presenceCount = 0;
    /// <summary>priority</summary>
    @Deprecated
    public int priority = Constants.LOWEST_PRIORITY;
    /// <summary>channel's owner</summary>
    private String owner;
    @Deprecated
    public boolean listen = false;
    @Deprecated
    public int action = 0;
    /**
     * status, passwordExpired, ownerInfo, ownerPhone, password and passwordExpiredIn have only
     * getters and setters, and no constructor sets them, so they stay 0 or null until a setter
     * runs.
     */
    private int status;
    /**
     * passwordExpired (an int) and passwordExpiredIn (a String) are independent fields; setting
     * one never updates the other.
     */
    private int passwordExpired;
    /**
     * Keeps the Contact reference as passed, so later changes made through that Contact show here
     * too.
     */
    private Contact ownerInfo;
    private String ownerPhone;
    private String password;
    private String passwordExpiredIn;

    /**
     * @brief constructor of channel class
     */
    public Channel() {
    }

    /**
     * Fills only type, cid and name; memberCount stays 0, priority stays Constants.LOWEST_PRIORITY
     * (100) and every private field keeps its default.
     */
    public Channel(int type_, int cid_, String name_) {
        this.type = type_;
        this.cid = cid_;
        this.name = name_;
    }

    @Deprecated
    public int getAction() {
        return action;
    }

    public int getCid() {
        return cid;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    public Contact getOwnerInfo() {
        return ownerInfo;
    }

    public String getOwnerPhone() {
        return ownerPhone;
    }

    public String getPassword() {
        return password;
    }

    public int getPasswordExpired() {
        return passwordExpired;
    }

    public String getPasswordExpiredIn() {
        return passwordExpiredIn;
    }

    @Deprecated
    public int getPresenceCount() {
        return presenceCount;
    }

    @Deprecated
    public int getPriority() {
        return priority;
    }

    public int getStatus() {
        return status;
    }

    @Deprecated
    public int getType() {
        return type;
    }

    @Deprecated
    public boolean isListen() {
        return listen;
    }

    @Deprecated
    public void setAction(int action) {
        this.action = action;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    @Deprecated
    public void setListen(boolean listen) {
        this.listen = listen;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setOwnerInfo(Contact ownerInfo) {
        this.ownerInfo = ownerInfo;
    }

    public void setOwnerPhone(String ownerPhone) {
        this.ownerPhone = ownerPhone;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPasswordExpired(int passwordExpired) {
        this.passwordExpired = passwordExpired;
    }

    public void setPasswordExpiredIn(String passwordExpiredIn) {
        this.passwordExpiredIn = passwordExpiredIn;
    }

    @Deprecated
    public void setPresenceCount(int presenceCount) {
        this.presenceCount = presenceCount;
    }

    @Deprecated
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Deprecated
    public void setType(int type) {
        this.type = type;
    }
}
