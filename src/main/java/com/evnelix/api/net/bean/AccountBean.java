/*
 * Plain holder of an account name, a user id and an sn string, each read and written through its
 * own getter and setter with no checks.
 */
package com.evnelix.api.net.bean;

public class AccountBean {
    private String tlAccount;
    private String tlUid;
    private String sn;

    public String getTlAccount() {
        return tlAccount;
    }

    public String getTlUid() {
        return tlUid;
    }

    public String getSn() {
        return sn;
    }

    public void setTlAccount(String tlAccount) {
        this.tlAccount = tlAccount;
    }

    public void setTlUid(String tlUid) {
        this.tlUid = tlUid;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }
}
