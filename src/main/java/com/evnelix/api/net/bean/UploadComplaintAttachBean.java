/*
 * Holds only the string id of an uploaded complaint attachment.
 */
package com.evnelix.api.net.bean;

public class UploadComplaintAttachBean {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
