/*
 * Holds a channel's numeric cid, name, password and password expiry through plain getters and
 * setters, and no value is checked or converted.
 */
package com.evnelix.api.net.bean;

public class ChannelPwdBean {
    private int cid;
    private String name;
    private String password;
    /**
     * The expiry stays a String here and is never parsed into a time or number.
     */
    private String passwordExpiredIn;

    public int getCid() {
        return cid;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getPasswordExpiredIn() {
        return passwordExpiredIn;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPasswordExpiredIn(String passwordExpiredIn) {
        this.passwordExpiredIn = passwordExpiredIn;
    }
}
