/*
 * Plain data holder for a user's profile: avatar, nickname, phone and token, plus a second set of
 * tl-prefixed account, avatar, nickname and uid fields. Every field is a String with a bare getter
 * and setter.
 */
package com.evnelix.api.net.bean;

public class UserBean {

    /**
     * Each field starts as null and keeps whatever a setter gives it, with no checks for empty or
     * malformed values.
     */
    private String avatar;
    private String nickName;
    private String phone;
    private String tlAccount;
    private String tlAvatar;
    private String tlNickName;
    private String tlUid;
    /**
     * The token is stored and returned unchanged; nothing in this class validates, copies or
     * clears it.
     */
    private String token;

    public String getAvatar() {
        return avatar;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPhone() {
        return phone;
    }

    public String getTlAccount() {
        return tlAccount;
    }

    public String getTlAvatar() {
        return tlAvatar;
    }

    public String getTlNickName() {
        return tlNickName;
    }

    public String getTlUid() {
        return tlUid;
    }

    public String getToken() {
        return token;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setTlAccount(String tlAccount) {
        this.tlAccount = tlAccount;
    }

    public void setTlAvatar(String tlAvatar) {
        this.tlAvatar = tlAvatar;
    }

    public void setTlNickName(String tlNickName) {
        this.tlNickName = tlNickName;
    }

    public void setTlUid(String tlUid) {
        this.tlUid = tlUid;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
