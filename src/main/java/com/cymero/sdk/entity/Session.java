/*
 * Holds one session's identity (cid, type), priority, member and presence counts and owner contact
 * as a mutable record.
 */
package com.cymero.sdk.entity;

/**
 * 会话
 */
public class Session {
    /// <summary>identifier</summary>
    public int cid = 0;
    /**
     * Neither constructor sets priority, so it stays Constants.LOWEST_PRIORITY (100) unless the
     * public field is written.
     */
    public int priority = Constants.LOWEST_PRIORITY;
    /**
     * <summary><see cref="SessionType"/></summary>
     */
    public int type = 0;
    private int members = 0;
    private int presences = 0;
    private Contact ownerInfo;

    /**
     * constructor for request
     *
     * @param sessionType param
     * @param sessionID   param
     */
    public Session(int sessionType, int sessionID) {
        // members and presences stay 0 with this constructor.
        this.cid = sessionID;
        this.type = sessionType;
    }

    public Session(int type, int cid, int members, int presences) {
        this.cid = cid;
        this.type = type;
        this.members = members;
        this.presences = presences;
    }

    public int getMembers() {
        return members;
    }

    public Contact getOwnerInfo() {
        return ownerInfo;
    }

    public int getPresences() {
        return presences;
    }

    public void setMembers(int members) {
        this.members = members;
    }

    public void setOwnerInfo(Contact ownerInfo) {
        this.ownerInfo = ownerInfo;
    }

    /**
     * Takes presences first and members second, the reverse of the four-argument constructor, so
     * swapped arguments go unnoticed.
     */
    public void setPresences(int presences, int members) {
        this.presences = presences;
        this.members = members;
    }
}
